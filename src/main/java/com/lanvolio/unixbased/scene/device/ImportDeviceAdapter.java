/*
 * Builds a flat list that mixes section headers with document URI strings from up to three folders
 * provided by FileHandler: the app's own folder, downloads, and a third download folder. Entries
 * prefixed with "+" are headers, drawn with a section background and disabled; the others are file
 * URIs shown by their file name. A folder gets a header only if it holds at least one file with
 * the extension db3, pion or exp, and its files are sorted by URI string.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.utils.FileHandler;

import java.util.ArrayList;
import java.util.Collections;

public class ImportDeviceAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> data;

    public ImportDeviceAdapter(Context context) {
        this.context = context;
        this.data = new ArrayList<>();

        FileHandler fh = GlobalVariables.fileHandler(context);

        // entries starting with "+" are section headers
        DocumentFile[] fileList = fh.getFileList();
        if (fileList != null) {
            // The header is added first and removed when no files follow it. It is the last
            // element at that point because loadFileFromFolder appended nothing.
            this.data.add("+" + context.getString(R.string.app_name));

            int loadCount;
            loadCount = loadFileFromFolder(fileList);
            if (loadCount < 1) this.data.remove(this.data.size() - 1);
        }

        fileList = fh.getDownloadFileList();
        if (fileList != null) {
            this.data.add("+" + Localization.string("l10n_import_from_downloads"));

            int loadCount;
            loadCount = loadFileFromFolder(fileList);
            if (loadCount < 1) this.data.remove(this.data.size() - 1);
        }

        fileList = fh.getKakaoDownloadList();
        if (fileList != null) {
            this.data.add("+" + Localization.string("l10n_import_from_kakaotalk"));

            int loadCount;
            loadCount = loadFileFromFolder(fileList);
            if (loadCount < 1) this.data.remove(this.data.size() - 1);
        }
    }

    /**
     * Skips directories and unnamed entries, matches extensions case-insensitively, and returns
     * how many URIs it appended.
     */
    private int loadFileFromFolder(DocumentFile[] fileList) {
        int count = 0;

        ArrayList<String> pathList = new ArrayList<>();
        for (DocumentFile entry : fileList) {
            if (!entry.isFile()) continue;

            String filename = entry.getName();
            if (filename == null) continue;

            String ext = MediaUtils.getFileExtension(filename);
            if (ext.equalsIgnoreCase("db3") || ext.equalsIgnoreCase("pion") || ext.equalsIgnoreCase("exp")) {
                pathList.add(entry.getUri().toString());
                count++;
            }
        }

        // The sort compares full URI strings, not the file names shown to the user.
        Collections.sort(pathList);
        data.addAll(pathList);

        return count;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_import_device, null);
        }

        TextView title = (TextView) convertView;
        String text = (String) getItem(position);

        if (text.startsWith("+")) {
            title.setBackgroundColor(CompatibleUtils.getColor(context, R.color.section_bg_color));
            title.setText(text.substring(1));

            // Header rows are drawn disabled, and ImportDevice also ignores clicks on them.
            title.setEnabled(false);
        } else {
            // Turns the stored URI string back into a file name for display.
            String path = FileHandler.getFilename(context, text);

            title.setBackgroundColor(Color.TRANSPARENT);
            title.setText(path);

            title.setEnabled(true);
        }

        return convertView;
    }
}

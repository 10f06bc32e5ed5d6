/*
 * Shows media files from the app's storage folder one at a time. onCreate wires the buttons and a
 * fling detector, then loadList fills pathList once with relative paths and showItem displays the
 * entry at the requested position, which sets index. share and delete act on the entry at index;
 * deleteItem removes it from pathList and shows a neighbour, so pathList and index stay in step.
 */
package com.lanvolio.unixbased.scene.gallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One gallery item full screen. The list is rebuilt in GalleryList's order, so the "selectedIndex"
 * extra (a flat index of GalleryList's grid) points at the same file. A horizontal fling moves to
 * the next or previous item. RESULT_OK is set once a file is deleted, so GalleryList reloads.
 */
public class GalleryDetail extends DSActivity {
    private static final String TAG = "3R_GalleryDetail";

    private final List<String> pathList = new ArrayList<>();
    private FileHandler saf;
    /**
     * Stays -1 until showItem accepts a position; share and delete do nothing while it is -1, for
     * example when the folder is empty or the extra is out of range.
     */
    private int index = -1;

    private ImageView imageView;
    private VideoView videoView;
    private View playButton;
    private TextView filenameText;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_dark);

        saf = GlobalVariables.fileHandler(getBaseContext());

        imageView = findViewById(R.id.image);
        videoView = findViewById(R.id.video_player_layer);
        playButton = findViewById(R.id.play_btn);
        playButton.setOnClickListener(v -> {
            playButton.setVisibility(View.GONE);
            videoView.start();
        });
        // When a video ends the play button comes back so it can be started again.
        videoView.setOnCompletionListener(mp -> playButton.setVisibility(View.VISIBLE));
        filenameText = findViewById(R.id.filename_text);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.share_btn).setOnClickListener(v -> share());
        findViewById(R.id.delete_btn).setOnClickListener(v -> showDeletePopup());

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling is left unhandled so it falls through to the default
                // handling.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // A fling to the left shows the next item, to the right the previous one.
                showItem(index + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });

        loadList();
        // With no extra the first item is shown; an out-of-range value leaves the screen empty
        // with index -1.
        showItem(getIntent().getIntExtra("selectedIndex", 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first; only events it does not consume reach the
        // default handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Same walk as GalleryList: date folders under "images" by name descending, and in each the
     * supported images and videos, newest first.
     */
    private void loadList() {
        DocumentFile workingDirectory = saf.getDocumentFile("images");
        if (workingDirectory == null || !workingDirectory.exists()) return;

        List<DocumentFile> directories = new ArrayList<>();
        for (DocumentFile file : workingDirectory.listFiles()) {
            if (file.isDirectory()) directories.add(file);
        }
        // Sorted by name in reverse, so date-named folders come newest first; a folder with a null
        // name compares equal to every other and is skipped below.
        Collections.sort(directories, Collections.reverseOrder((f1, f2) -> {
            String k1 = f1.getName();
            String k2 = f2.getName();
            return (k1 != null && k2 != null) ? k1.compareTo(k2) : 0;
        }));

        for (DocumentFile directory : directories) {
            if (directory.getName() == null) continue;

            List<Item> items = new ArrayList<>();
            for (DocumentFile file : directory.listFiles()) {
                String fileName = file.getName();
                // Subfolders and unnamed files are skipped; only extensions that AppUtils accepts
                // as image or video are kept.
                if (file.isDirectory() || fileName == null || fileName.isEmpty()) continue;

                String extension = MediaUtils.getFileExtension(fileName);
                if (AppUtils.isSupportTypeOfImage(extension) || AppUtils.isSupportTypeOfVideo(extension))
                    items.add(new Item("images/" + directory.getName() + '/' + fileName, file.lastModified()));
            }
            // Newer lastModified first: for times 200 and 100, Long.compare(100, 200) is negative,
            // so the file with 200 comes first.
            Collections.sort(items, (i1, i2) -> Long.compare(i2.datetime, i1.datetime));
            for (Item item : items) pathList.add(item.path);
        }
    }

    private void showItem(int position) {
        // Out-of-range positions are ignored, so a fling past the first or last item changes
        // nothing.
        if (position < 0 || position >= pathList.size()) return;
        index = position;

        String path = pathList.get(index);
        filenameText.setText(MediaUtils.getFileName(path));
        // Any playing video is stopped before switching, whether the new item is a video or a
        // picture.
        videoView.stopPlayback();

        if (AppUtils.isSupportTypeOfVideo(MediaUtils.getFileExtension(path))) {
            // The previous picture is cleared and hidden while a video is shown.
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
            DocumentFile file = saf.getDocumentFile(path);
            // The video is only loaded here; playback starts from the play button.
            if (file != null) videoView.setVideoURI(file.getUri());
            videoView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Decoded to fit inside the screen size with RESIZE_IMAGE_INSIDE; a null result shows
            // the broken-image drawable instead.
            Bitmap bitmap = saf.loadBitmapFromFile(getBaseContext(), path, metrics.widthPixels, metrics.heightPixels, MediaUtils.RESIZE_IMAGE_INSIDE);
            if (bitmap == null) imageView.setImageResource(R.drawable.broken_image);
            else imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void share() {
        if (index < 0) return;

        DocumentFile file = saf.getDocumentFile(pathList.get(index));
        if (file == null) return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(file.getType());
        Uri fileUri = file.getUri();
        // File-scheme URIs are rewrapped through the app's FileProvider, as GalleryList does.
        if (fileUri.toString().startsWith("file")) {
            File mediaFile = FileHandler.openLegacyFileFromUri(fileUri.toString());
            if (mediaFile == null) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_error"), Toast.LENGTH_SHORT);
                Log.e(TAG, "Failed to get export media file");
                return;
            }
            // The authority is the package name plus .provider, which has to match a FileProvider
            // declared in the manifest; URIs with other schemes are shared as they are.
            fileUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", mediaFile);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(intent, Localization.string("l10n_share_title")));
    }

    private void showDeletePopup() {
        if (index < 0) return;

        // Cancel, back and a tap outside close the dialog; only the delete button calls
        // deleteItem.
        new AlertDialog.Builder(this)
            .setTitle(Localization.string("l10n_info"))
            .setMessage(Localization.string("l10n_delete_selection"))
            .setPositiveButton(Localization.string("l10n_delete"), (dialog, which) -> {
                deleteItem();
                dialog.dismiss();
            })
            .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> dialog.dismiss())
            .setCancelable(true)
            .show();
    }

    /**
     * The calls of GalleryList.deleteSelection for one path. The next item takes its place, and the
     * screen closes when none is left.
     */
    private void deleteItem() {
        String path = pathList.get(index);
        // The file is deleted first, then its thumbnail record; the path is then looked up again
        // and, if a document is still returned, passed to removeMediaFile.
        saf.delete(path);
        Database.removeThumbnail(path);
        DocumentFile file = saf.getDocumentFile(path);
        if (file != null) CompatibleUtils.removeMediaFile(getBaseContext(), file);
        // Set before any early finish, so GalleryList learns of the deletion even when this was
        // the last item.
        setResult(RESULT_OK);

        videoView.stopPlayback();
        // Removing at index shifts later entries down, so the same index now holds the next item.
        pathList.remove(index);
        if (pathList.isEmpty()) {
            finish();
            return;
        }
        // Example: with three items, deleting index 2 shows the new last item at index 1; deleting
        // index 0 shows the former second item, now at index 0.
        showItem(Math.min(index, pathList.size() - 1));
    }

    /**
     * A path paired with its lastModified time, used only to sort one folder's files.
     */
    private static class Item {
        final String path;
        final long datetime;

        Item(String path, long datetime) {
            this.path = path;
            this.datetime = datetime;
        }
    }
}

/*
 * Lists candidate import files and imports device entries from the one the user picks. Below
 * Android 10 it requests WRITE_EXTERNAL_STORAGE. Otherwise it uses FileHandler's Storage Access
 * Framework folder grant and, when the grant is missing, shows a rationale dialog first;
 * prepareList builds the list only after access is obtained. A picked file is tried first as an
 * old database copied to the cache, then as JSON, then as a CMS export text. The first parser that
 * returns a list leads to a confirmation dialog that saves the devices and closes the screen.
 */
package com.lanvolio.unixbased.scene.device;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import java.io.File;
import java.util.List;

public class ImportDevice extends DSActivity {
    private ImportDeviceAdapter adapter;
    /**
     * Set by checkImportable and read by showImportPopup and its import button.
     */
    private List<DeviceInfo> importData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
        createHandler(false);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.string("l10n_import_device"));
        ((ImageButton)(findViewById(R.id.close_btn))).setOnClickListener((v) -> finish());

        FileHandler fh = GlobalVariables.fileHandler(getBaseContext());
        // VERSION_CODES.Q is Android 10; from that level on, the folder grant takes the place of
        // the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Localization.string("l10n_permission_desc_import"),
                    "permissionStorage");
        } else if (fh.isPermitted()) {
            prepareList();
        } else {
            showSafRationale();
        }
    }

    @Override
    protected void permissionResult(String permission, boolean granted) {
        // Only the storage permission is handled here; a denial closes the screen because the list
        // cannot be built.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (granted) prepareList();
            else {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used by FileHandler for the SAF folder permission
        if (requestCode == FileHandler.REQUEST_SAF_PRIMARY) {
            FileHandler fh = GlobalVariables.fileHandler(getBaseContext());
            // When parseResult accepts the returned grant the list is built; otherwise the user is
            // told access was denied and the screen closes.
            if (fh.parseResult(getBaseContext(), requestCode, resultCode, data)) {
                prepareList();
            } else {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    private void prepareList() {
        adapter = new ImportDeviceAdapter(getBaseContext());
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // Header rows start with "+" and ignore clicks; every other entry is a document URI string
        // produced by ImportDeviceAdapter.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String data = (String) adapter.getItem(position);
            if (data.startsWith("+")) return;

            Uri uri = Uri.parse(data);
            DocumentFile document = FileHandler.getDocumentFile(getBaseContext(), uri);
            // The file may be unreadable or gone by the time it is picked.
            if (document == null || !document.exists()) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_unsupport_import"), Toast.LENGTH_SHORT);
            } else checkImportable(document);
        });
    }

    private void showSafRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Localization.string("l10n_permission_title"))
                .setMessage(Localization.string("l10n_permission_saf"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    FileHandler fh = GlobalVariables.fileHandler(getBaseContext());
                    fh.requestPermission(this);
                    dialog.dismiss();
                }).setCancelable(false).show();
    }

    /**
     * Detection order matters: the database path is tried first, and any failure there (no cache
     * dir, failed copy, or a null device list) falls through to the text parsers.
     */
    private void checkImportable(DocumentFile import_file) {
        FileHandler fh = GlobalVariables.fileHandler(getBaseContext());
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            // The copy always uses the same name, so each attempt overwrites the previous one.
            String tempPath = cacheDir.getAbsolutePath() + File.separator + "temp.db";
            if (fh.copySAFToLegacy(getBaseContext(), import_file, tempPath)) {
                importData = Database.getDeviceListFromOldDB(tempPath);
                // The ".corrupt" and "-journal" side files are removed only when deleting the copy
                // itself reports success.
                if (IOUtils.deleteFile(tempPath)) {
                    IOUtils.deleteFile(tempPath + ".corrupt");
                    IOUtils.deleteFile(tempPath + "-journal");
                }
                if (importData != null) {
                    showImportPopup();
                    return;
                }
            }
        }
        // Also reached when the database path produced nothing; the file is read once and the text
        // is handed to both parsers.
        String input_data = fh.loadStringFromFile(getBaseContext(), import_file);
        if (input_data != null) {
            importData = ShareDataUtils.parseJsonString(input_data);
            if (importData != null) {
                showImportPopup();
                return;
            }

            // Runs only when the JSON parser returned null.
            importData = ShareDataUtils.parseCMSExport(input_data);
            if (importData != null) {
                showImportPopup();
                return;
            }
        }

        // Reached when the file could not be read or every parser returned null.
        CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_unsupport_import"), Toast.LENGTH_SHORT);
    }

    private void showImportPopup() {
        // An empty list only shows a message and keeps the screen open so another file can be
        // picked.
        if (importData.isEmpty()) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_empty_import"), Toast.LENGTH_SHORT);
            return;
        }

        String title = Localization.string("l10n_info");
        // The device count is inserted into the confirmation text.
        String message = Localization.string("l10n_possible_import", importData.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.string("l10n_import"), (dialog, which) -> {
                    dialog.dismiss();
                    // A result of 0 shows the duplicate message and a positive result is shown as
                    // a count; both set RESULT_OK. A negative result sets nothing, so the caller
                    // gets the default RESULT_CANCELED. The screen closes in every case.
                    int result = ShareDataUtils.saveImportData(importData);
                    if (result == 0) {
                        CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_duplicate_import"), Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                    } else if (result > 0) {
                        CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_succeed_import", result), Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                    }
                    finish();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }
}

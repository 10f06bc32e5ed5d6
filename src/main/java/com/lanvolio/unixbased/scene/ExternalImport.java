/*
 * Handles a file opened from outside the app: it reads the file's text through the file handler,
 * tries to parse it into device entries and asks the user whether to import them. If localization
 * is not loaded, onCreate treats that as a cold start and loads localization, the database and the
 * device list first; onDestroy then releases the application for this activity. Parsing tries the
 * JSON format first and the CMS export format second. A missing URI, an unreadable file or an
 * empty result ends the activity at once. After a confirmed import, a running Main activity
 * refreshes its device list, and the activity finishes either directly or through a delayed
 * handler message.
 */
package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSApplication;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import java.util.List;

public class ExternalImport extends Activity {
    private static final String TAG = "3R_ExternalImport";

    private Handler handler = null;
    /**
     * Set to false in onCreate when localization had to be loaded; it then selects the delayed
     * finish and the release in onDestroy.
     */
    private boolean isAppRunning = true;

    @Override
    protected void onNewIntent(Intent intent) {
        // This only logs; the new intent's data is not imported.
        if (DebugUtils.isDebugMode) Log.w(TAG, "Here comes new external file scheme!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompatibleUtils.setIndicatorColor(this, 0);
        if (DebugUtils.isDebugMode) Log.i(TAG,"External file scheme received!");

        createHandler();
        // Shared state is set up here so that the file handler, the parsers and the localized
        // strings below can be used.
        if (Localization.isInvalid()) {
            isAppRunning = false;
            Localization.loadLocalizationStrings(getApplication());
            Database.prepare(getBaseContext());
            GlobalVariables.reloadDeviceList();
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(getBaseContext());
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // A missing data URI, content that cannot be read or nothing to import all fall through to
        // finish.
        if (uri != null) {
            DocumentFile docFile = FileHandler.getDocumentFile(getBaseContext(), uri);
            String data = fileHandler.loadStringFromFile(getBaseContext(), docFile);
            List<DeviceInfo> devices = parseExternalFile(data);
            if (devices != null) {
                showImportPopup(devices);
                // Returning here keeps the activity open for the dialog, which is responsible for
                // finishing it.
                return;
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release happens only for a cold start, matching the setup done in onCreate.
        if (!isAppRunning) {
            try {
                ((DSApplication) getApplication()).release(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void createHandler() {
        // Any message delivered to this handler finishes the activity, on the looper of the thread
        // that ran onCreate.
        handler = new Handler(Looper.myLooper(), msg -> {
            finish();
            return false;
        });
    }

    /**
     * Returns null for null data, for a format that matches but yields no devices (after a toast),
     * and when neither parser accepts the data; otherwise the list it returns is non-empty.
     */
    private List<DeviceInfo> parseExternalFile(String data) {
        if (data == null) {
            return null;
        }

        // Try parsing with original JSON format
        List<DeviceInfo> devices = ShareDataUtils.parseJsonString(data);
        if (devices != null) {
            // An empty list means the JSON format matched but held no devices, so the user is told
            // and the CMS parser is not tried.
            if (devices.isEmpty()) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_empty_import"), Toast.LENGTH_SHORT);
                return null;
            }
            return devices;
        }

        // Try parsing with CMS export format
        devices = ShareDataUtils.parseCMSExport(data);
        if (devices != null) {
            if (devices.isEmpty()) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_empty_import"), Toast.LENGTH_SHORT);
                return null;
            }
            return devices;
        }

        return  null;
    }

    private void showImportPopup(List<DeviceInfo> devices) {
        String title = Localization.string("l10n_info");
        String content = Localization.string("l10n_possible_import", devices.size());
        // The dialog is not cancelable, so it closes only through its two buttons, and both of
        // them end the activity.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(Localization.string("l10n_import"), (dialog, id) -> {
                    dialog.dismiss();
                    // The result picks the toast: 0 means every entry already existed, and a
                    // positive count is the number saved, so 3 shows the success message with 3; a
                    // negative value shows no toast.
                    int result = ShareDataUtils.saveImportData(devices);
                    if (result == 0) {
                        CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_duplicate_import"), Toast.LENGTH_SHORT);
                    } else if (result > 0) {
                        String info = Localization.string("l10n_succeed_import", result);
                        CommonUtils.centerToast(getBaseContext(), info, Toast.LENGTH_SHORT);
                    }
                    // The refresh runs before finishing, so Main shows the new devices whichever
                    // way the activity ends.
                    notifyCurrentActivity();
                    if (isAppRunning) {
                        finish();
                    } else {
                        // Finish after 1 second
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private void notifyCurrentActivity() {
        try {
            Activity activity = ((DSApplication) getApplication()).getCurrentActivity();
            // Only a Main activity in the foreground is refreshed; any exception from the lookup
            // is printed and ignored.
            if (activity instanceof Main) {
                ((Main) activity).updateDeviceList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

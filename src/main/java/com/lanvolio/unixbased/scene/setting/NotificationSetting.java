/*
 * Shows and edits the app's notification settings: the on/off switch, ringtone, vibration and a
 * quiet-hours window with start and end times. Before Android O the checkboxes are loaded from and
 * written to shared preferences, and the ringtone is picked from a dialog after the storage read
 * permission is checked. From O on, the checkboxes mirror the app's notification channel, and each
 * click opens the system channel settings instead. Permission requests and moves to system
 * settings are posted as messages to the activity handler and run in mainProcess.
 */
package com.lanvolio.unixbased.scene.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.DSActivity;

import java.util.ArrayList;

public class NotificationSetting extends DSActivity {
    private static final String TAG = "3R_Setting";
    private static final int REQUEST_PERMISSION_STORAGE = 5;
    private static final int REQUEST_MOVE_TO_SETTING = 6;

    private CheckBox useNotification;
    private CheckBox useRingtone;
    private CheckBox useVibration;
    private Button ringtoneName;

    private CheckBox usePrevent;
    private Button preventStart;
    private Button preventEnd;

    private TextView notiDisallowText;
    private Button moveToSetting;

    /**
     * One ringtone row. A null title is shown and saved as the default label. A null uri means
     * nothing is previewed, and an empty string is stored as the ringtone URI.
     */
    private static class RingtoneInfo {
        String title;
        Uri uri;
    }
    /**
     * Filled each time the ringtone popup opens. The popup's item click reads it by list position,
     * so it must stay in the same order as the adapter rows.
     */
    private ArrayList<RingtoneInfo> ringtoneList = null;
    private RingtoneInfo selectedRingtone = null;

    /**
     * Set only by the "to setting" button of the rationale dialog and read in that dialog's
     * dismiss listener, because the dismiss listener runs for every way the dialog closes.
     */
    private boolean isRequestSetting = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 214: {
                // Looping to the shorter of the two arrays keeps the lookup in bounds if their
                // lengths differ.
                final int len = Math.min(permissions.length, grantResults.length);
                for (int i = 0; i < len; i++) {
                    final String per = permissions[i];
                    final int result = grantResults[i];
                    Log.i(TAG, per + " permission " + ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));

                    if (per.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            //permission granted
                            showRingtonePopup();
                        } else {
                            //permission denied
                            CommonUtils.centerToast(getApplicationContext(), Localization.string("l10n_permission_denied"), Toast.LENGTH_LONG);
                            Log.e(TAG, "Read external storage permission denied");

                            // A denied read permission closes the whole settings screen, not just
                            // the ringtone step.
                            finish();
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notification);
        CommonUtils.setLandscapeSupport(this);
        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);

        // The method returns before any views or the handler are set up, so nothing below runs
        // when the app is restarted.
        if (checkStaticInvalidation()) {
            restartApplication();
            return;
        }

        // The handler is created before the buttons because the permission and settings flows post
        // messages to mainHandler.
        createHandler(false);

        initButton();
        uiLocalization();
        // Before O the checkboxes are loaded only once, here. From O on, onResume reloads them
        // from the channel every time, so changes made in system settings appear when the user
        // comes back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setDefaultValueFromPreference();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the warning updates after the user returns from system
        // settings.
        final boolean allowed = CompatibleUtils.getAllowNotification(getBaseContext());
        notiDisallowText.setVisibility(allowed ? View.GONE : View.VISIBLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            moveToSetting.setVisibility(allowed ? View.GONE : View.VISIBLE);
        } else {
            // From O on the settings button stays visible even when notifications are allowed,
            // because it is also the way into the per-channel options.
            moveToSetting.setVisibility(View.VISIBLE);
            setDefaultValueFromSetting();
        }
    }

    @Override
    protected void mainProcess(Message msg) {
        // Messages can still arrive after the activity is destroyed. Acting on them then would
        // start a permission request or an intent from a dead activity.
        if (isDestroyed()) return;

        switch (msg.what) {
            case REQUEST_PERMISSION_STORAGE:
                CompatibleUtils.requestPermissions(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case REQUEST_MOVE_TO_SETTING:
                moveToAppSetting();
                break;
        }
    }

    private void initButton() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        // The default quiet window is 23:00 to 06:00, kept in the unit the time pickers save:
        // milliseconds of a local time on 1970-01-01.
        final long defPreventStart = ConvertUtils.timeToMillis(false, 23, 0, 0);
        final long defPreventEnd = ConvertUtils.timeToMillis(false, 6, 0, 0);

        long preventStartTime = pref.getLong("preventStart", defPreventStart);
        long preventEndTime = pref.getLong("preventEnd", defPreventEnd);

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener((View v) -> finish());

        useNotification = findViewById(R.id.receive_push_check);
        useNotification.setText(Localization.string("l10n_receive_push"));

        useRingtone = findViewById(R.id.ringtone_check);
        useRingtone.setText(Localization.string("l10n_use_ringtone"));

        useVibration = findViewById(R.id.vibration_check);
        useVibration.setText(Localization.string("l10n_use_vibration"));

        ringtoneName = findViewById(R.id.ringtone_btn);
        ringtoneName.setText(Localization.string("l10n_ringtone_def"));

        usePrevent = findViewById(R.id.prevent_push_check);
        usePrevent.setText(Localization.string("l10n_use_prevent_push"));
        // The stored state is set before the listener is attached, so this first setChecked does
        // not write back to preferences.
        usePrevent.setChecked(pref.getBoolean("usePrevent", false));
        // This listener uses preventStart and preventEnd, which are assigned below. That works
        // because it fires only on later user toggles, after initButton has finished.
        usePrevent.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            pref.edit().putBoolean("usePrevent", isChecked).apply();

            preventStart.setEnabled(isChecked);
            preventEnd.setEnabled(isChecked);
        });

        preventStart = findViewById(R.id.prevent_start_btn);
        preventStart.setText(AppUtils.convertMillisToString(getBaseContext(), false, preventStartTime));
        preventStart.setOnClickListener((View v) -> showStartTimePicker());

        preventEnd = findViewById(R.id.prevent_end_btn);
        preventEnd.setText(AppUtils.convertMillisToString(getBaseContext(), false, preventEndTime));
        preventEnd.setOnClickListener((View v) -> showEndTimePicker());

        notiDisallowText = findViewById(R.id.noti_disallowed_text);
        notiDisallowText.setText(Localization.string("l10n_noti_disallowed"));

        moveToSetting = findViewById(R.id.noti_disallowed_btn);
        moveToSetting.setText(Localization.string("l10n_to_setting"));
        moveToSetting.setOnClickListener((View v) -> {
            // Before O there is no channel, so the button opens the app's settings page. From O on
            // it opens the notification settings instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                 moveToAppSetting();
            } else {
                 moveToNotificationSetting();
            }
        });
    }

    private void uiLocalization() {
        TextView title = findViewById(R.id.title_text);
        title.setText(Localization.string("l10n_push_setting"));
    }

    private void setDefaultValueFromPreference() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());

        // The "allowFcm" flag defaults to true, so a fresh install shows notifications as enabled.
        boolean allowNotification = pref.getBoolean("allowFcm", true);
        useNotification.setChecked(allowNotification);
        // The listener is attached after setChecked, so loading the value does not trigger a save.
        // A user toggle stores the flag, updates the dependent controls and marks the settings as
        // changed in GlobalVariables.
        useNotification.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            pref.edit().putBoolean("allowFcm", isChecked).apply();

            updateEnableState(isChecked);
            GlobalVariables.setSettingStateChanged();
        });

        boolean allowRingtone = pref.getBoolean("useRingtone", true);
        useRingtone.setChecked(allowRingtone);
        useRingtone.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Preference.getPreference(getBaseContext()).edit().putBoolean("useRingtone", isChecked).apply();
            ringtoneName.setEnabled(isChecked);
        });

        boolean allowVibration = pref.getBoolean("useVibration", true);
        useVibration.setChecked(allowVibration);
        useVibration.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Preference.getPreference(getBaseContext()).edit().putBoolean("useVibration", isChecked).apply();
        });

        ringtoneName.setOnClickListener((View v) -> showRingtonePopupWithPermissionCheck());

        // Applies the loaded on/off state to the dependent controls once, because the listeners
        // above only react to later changes.
        updateEnableState(allowNotification);
        updateRingtone();
    }

    private void setDefaultValueFromSetting() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If the manager or the app's channel is missing, the method stops here and the checkboxes
        // keep their layout defaults.
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(AppUtils.notificationChannelID(getBaseContext()));
        if (ch == null) return;

        boolean allowNotification = nm.areNotificationsEnabled();
        // A channel set to IMPORTANCE_NONE counts as off even when notifications are enabled at
        // the app level.
        if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            allowNotification = false;
        }

        // Sync with preferences
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        boolean allowed = pref.getBoolean("allowFcm", false);
        // On this path the stored flag is forced to true whenever it is false, whatever the
        // channel state is.
        if (!allowed) {
            pref.edit().putBoolean("allowFcm", true).apply();
        }

        Uri soundUri = ch.getSound();
        if (soundUri != null && !soundUri.toString().isEmpty()) {
            useRingtone.setChecked(true);
        }

        useVibration.setChecked(ch.shouldVibrate());
        // Ringtone choice belongs to the channel from O on, so the in-app picker button is hidden.
        ringtoneName.setVisibility(View.GONE);

        // These are click listeners, not checked-change listeners, so a tap still flips the box on
        // screen. The next onResume then sets it again from the channel after the user returns
        // from system settings.
        View.OnClickListener listener = (View v) -> moveToChannelNotiSetting();
        useNotification.setChecked(allowNotification);
        useNotification.setOnClickListener(listener);

        useRingtone.setChecked(ch.getSound() != null);
        useRingtone.setOnClickListener(listener);

        useVibration.setChecked(ch.shouldVibrate());
        useVibration.setOnClickListener(listener);

        ringtoneName.setOnClickListener((View v) -> moveToChannelNotiSetting());
    }

    private void updateEnableState(boolean allowNotification) {
        // Reads the current checkbox states so that the dependent buttons are enabled only when
        // both conditions hold.
        boolean usePrevent = this.usePrevent.isChecked();
        boolean useRingtone = this.useRingtone.isChecked();

        this.useRingtone.setEnabled(allowNotification);
        this.useVibration.setEnabled(allowNotification);
        // For example, with notifications on and the ringtone box unchecked, the picker is
        // disabled. With notifications off, everything below is disabled, whatever the checkboxes
        // show.
        this.ringtoneName.setEnabled(allowNotification && useRingtone);

        this.usePrevent.setEnabled(allowNotification);
        this.preventStart.setEnabled(allowNotification && usePrevent);
        this.preventEnd.setEnabled(allowNotification && usePrevent);
    }

    private void updateRingtone() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        // The saved name comes from the popup. If none has been saved, the localized default label
        // is shown.
        String ringtone = pref.getString("ringtoneName", null);
        if (ringtone != null) {
            ringtoneName.setText(ringtone);
        } else {
            ringtoneName.setText(Localization.string("l10n_setting_ringtone_def"));
        }
    }

    private void showStartTimePicker() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        // The picker's 12- or 24-hour mode follows the "show24hForCalendar" preference and
        // defaults to 24-hour.
        boolean format24Hour = pref.getBoolean("show24hForCalendar", true);

        try {
            int pickerHour;
            int pickerMinute;
            boolean isHour24 = format24Hour;

            // The picker starts from the time shown on the button, parsed back into an hour and a
            // minute. If the text can't be parsed, the exceptions caught below stop the dialog
            // from opening at all.
            int[] time = AppUtils.convertStringToHourAndMinute(preventStart.getText().toString());
            pickerHour = time[0]; // start hour
            pickerMinute = time[1]; // start minute

            TimePickerDialog dialog = new TimePickerDialog(
                this, (view, hour, minute) -> {
                    // The chosen time is saved in the same unit as the defaults in initButton, and
                    // the button label is rebuilt from the hour and minute, not from the stored
                    // value.
                    long result = ConvertUtils.timeToMillis(false, hour, minute, 0);
                    pref.edit().putLong("preventStart", result).apply();

                    String time1 = AppUtils.convertTimeToString(getBaseContext(), hour, minute);
                    preventStart.setText(time1);
                }, pickerHour, pickerMinute, isHour24);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void showEndTimePicker() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        boolean format24Hour = pref.getBoolean("show24hForCalendar", true);

        try {
            int pickerHour;
            int pickerMinute;
            boolean isHour24 = format24Hour;

            // Works like showStartTimePicker, but reads and writes the end button and the
            // "preventEnd" key.
            int[] time = AppUtils.convertStringToHourAndMinute(preventEnd.getText().toString());
            pickerHour = time[0]; // end hour
            pickerMinute = time[1]; // end minute

            TimePickerDialog dialog = new TimePickerDialog(
                this, (view, hour, minute) -> {
                    long result = ConvertUtils.timeToMillis(false, hour, minute, 0);
                    pref.edit().putLong("preventEnd", result).apply();

                    String time1 = AppUtils.convertTimeToString(getBaseContext(), hour, minute);
                    preventEnd.setText(time1);
                }, pickerHour, pickerMinute, isHour24);
            dialog.show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void showRingtonePopup() {
        // The adapter rows are added in ringtoneList order, so a row's position is also its index
        // in ringtoneList.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_simple_text);

        ringtoneList = getRingtoneList(getBaseContext());
        for (int i = 0; i < ringtoneList.size(); i++) {
            RingtoneInfo info = ringtoneList.get(i);
            if (info.title == null) {
                adapter.add(Localization.string("l10n_setting_ringtone_def"));
            } else {
                adapter.add(info.title);
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.list_selector);
        // A tap only selects and previews a ringtone. Nothing is saved until the positive button
        // is pressed.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // point the selected item
            selectedRingtone = ringtoneList.get(position);

            // play selected music
            if (selectedRingtone.uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getBaseContext(), selectedRingtone.uri);
                if (ringtone != null) ringtone.play();
            }
        });

        new AlertDialog.Builder(this)
            .setTitle(Localization.string("l10n_setting_ringtone_select"))
            .setView(listView)
            .setPositiveButton(Localization.string("l10n_okay"), (dialog, id) -> {
                // If no row was tapped, nothing is saved and no result is set, but the label is
                // still refreshed below.
                if (selectedRingtone != null) {
                    // save selected item into preference
                    Preference.getPreference(getBaseContext()).edit()
                        .putString("ringtoneName", selectedRingtone.title)
                        .putString("ringtoneUri", (selectedRingtone.uri != null) ? selectedRingtone.uri.toString() : "")
                        .apply();

                    setResult(RESULT_OK);
                }
                updateRingtone();
                // Both buttons restore the light indicator color that was dimmed after show. The
                // dialog can't be cancelled, so one of these two buttons is the only way to close
                // it.
                CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
                dialog.dismiss();
            })
            .setNegativeButton(Localization.string("l10n_cancel"), (dialog, id) -> {
                CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
                dialog.dismiss();
            })
            .setCancelable(false)
            .show();
        // Runs right after show, so the indicator is dimmed while the dialog is open.
        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_dimmed);
    }

    private void showRingtonePopupWithPermissionCheck() {
        SharedPreferences prefs = Preference.getPreference(getBaseContext());
        // "permissionStorage" switches the flow from asking directly to showing a rationale first.
        // It defaults to false, and this class never writes it.
        boolean doNotAsk = prefs.getBoolean("permissionStorage", false);
        int permission = CompatibleUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            showRingtonePopup();
        } else if (!doNotAsk) {
            // The request is posted to the handler, and its result comes back through
            // onRequestPermissionsResult.
            mainHandler.sendEmptyMessage(REQUEST_PERMISSION_STORAGE);
        } else {
            final int resultMsg = REQUEST_PERMISSION_STORAGE;
            final String rationaleMsg = Localization.string("l10n_permission_desc_ringtone");
            // The rationale offers to open settings unless checkPermission returned 1. When it
            // did, the plain dialog re-requests the permission after it closes.
            final boolean toSettings = (permission != 1);

            showRationalePopup(toSettings, resultMsg, rationaleMsg);
        }
    }

    private void showRationalePopup(boolean toSettings, int requestCode, String message) {
        // Reset on each call so that a "to setting" choice from an earlier dialog can't carry
        // over.
        isRequestSetting = false;
        if (toSettings) {
            new AlertDialog.Builder(this)
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localization.string("l10n_to_setting"), (dialog, which) -> {
                    isRequestSetting = true;
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    // Cancel also closes the dialog and reaches this listener, but it leaves the
                    // flag false, so only the settings button leads to REQUEST_MOVE_TO_SETTING.
                    if (isRequestSetting)  {
                        mainHandler.sendEmptyMessage(REQUEST_MOVE_TO_SETTING);
                    }
                })
                .show();
        } else {
            new AlertDialog.Builder(this)
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    // Any dismissal posts the given code. Here it is always
                    // REQUEST_PERMISSION_STORAGE, so closing the dialog leads to a new permission
                    // request.
                    mainHandler.sendEmptyMessage(requestCode);
                })
                .show();
        }
    }

    public static ArrayList<RingtoneInfo> getRingtoneList(Context context) {
        ArrayList<RingtoneInfo> list = new ArrayList<RingtoneInfo>();
        RingtoneManager manager = new RingtoneManager(context);
        // Only notification sounds are listed, and their order follows the manager's cursor.
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            RingtoneInfo info = new RingtoneInfo();
            info.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The URI is looked up by the cursor's current position, so it matches the title read
            // from the same row.
            info.uri = manager.getRingtoneUri(cursor.getPosition());

            list.add(info);
        }
        return list;
    }
}

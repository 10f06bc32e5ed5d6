/*
 * Lets the user edit per-channel push notification flags of the device held in
 * GlobalVariables.temporaryDevice(), in a sensor mode or a video mode chosen by an intent extra.
 * onCreate checks the device and the mode, initTitle labels the screen, and initList decodes each
 * channel's eventConfigs byte into checkbox states held by EditDevicePushAdapter. The header
 * checkboxes and the adapter keep each other in step through selectAll and the select-all
 * listener. applyChanges writes the row states back into the same eventConfigs array when the user
 * leaves by the back key or the title button, and keeps the bits that belong to the other mode.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSActivity;

public class EditDevicePush extends DSActivity {
    private static final String TAG = "3R_EditDevice";

    /**
     * Intent extra key holding SETTING_TYPE_SENSOR or SETTING_TYPE_VIDEO; when it is missing,
     * getIntExtra yields 0 and onCreate finishes the activity.
     */
    public static final String EXTRA_SETTING_TYPE = "settingType";

    public static final int SETTING_TYPE_SENSOR = 1;
    public static final int SETTING_TYPE_VIDEO = 2;

    /**
     * 0 means unset, and onCreate closes the screen in that case.
     */
    private int settingType = 0;

    private DeviceInfo editDevice = null;
    private EditDevicePushAdapter adapter;

    /**
     * Header "select all" boxes for columns 0, 1 and 2; they are assigned in initList.
     */
    private CheckBox firstCheck;
    private CheckBox secondCheck;
    private CheckBox thirdCheck;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The edits are written into the shared device object before the default back handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            applyChanges();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_device_push);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);

        editDevice = GlobalVariables.temporaryDevice();
        // Without a device or its push settings there is nothing to edit; the return keeps
        // initTitle and initList from running.
        if (editDevice == null || editDevice.pushSettingInfo == null) {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Invalid device info");
            }
            finish();
            return;
        }

        settingType = getIntent().getIntExtra(EXTRA_SETTING_TYPE, 0);
        if (settingType == 0) {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Invalid device info");
            }
            finish();
            return;
        }

        initTitle();
        initList();
    }

    private void initTitle() {
        ((ImageButton) (findViewById(R.id.title_left_btn))).setOnClickListener(v -> {
            applyChanges();
            finish();
        });

        TextView title = findViewById(R.id.title_text);
        TextView first = findViewById(R.id.first_text);
        TextView second = findViewById(R.id.second_text);
        TextView third = findViewById(R.id.third_text);

        if (settingType == SETTING_TYPE_SENSOR) {
            title.setText(Localization.string("l10n_set_push_sensor"));
            first.setText(Localization.string("l10n_push_sensor"));
            second.setText(Localization.string("l10n_push_motion"));
            third.setText(Localization.string("l10n_push_sensor_n_motion"));
        } else if (settingType == SETTING_TYPE_VIDEO) {
            title.setText(Localization.string("l10n_set_push_video"));
            first.setText(Localization.string("l10n_push_video_in"));
            second.setText(Localization.string("l10n_push_video_out"));
            // Video mode has only two options, so the third label is hidden.
            third.setVisibility(View.GONE);
        }
    }

    private void initList() {
        if (editDevice == null || editDevice.pushSettingInfo == null) return;

        TextView selectAllText = findViewById(R.id.select_all_text);
        selectAllText.setText(Localization.string("l10n_select_all"));
        firstCheck = findViewById(R.id.first_check);
        // Clicking a header box sets or clears that column on every channel, and the adapter
        // applies its exclusivity rule while doing so.
        firstCheck.setOnClickListener(v -> adapter.selectAll(0, firstCheck.isChecked()));
        secondCheck = findViewById(R.id.second_check);
        secondCheck.setOnClickListener(v -> adapter.selectAll(1, secondCheck.isChecked()));
        thirdCheck = findViewById(R.id.third_check);
        thirdCheck.setOnClickListener(v -> adapter.selectAll(2, thirdCheck.isChecked()));

        adapter = new EditDevicePushAdapter(getBaseContext());
        // After any change the adapter reports whether every row has each column checked, and the
        // header boxes mirror that.
        adapter.setOnSelectAllListener((allCheckFirst, allCheckSecond, allCheckThird) -> {
            firstCheck.setChecked(allCheckFirst);
            secondCheck.setChecked(allCheckSecond);
            thirdCheck.setChecked(allCheckThird);
        });

        // The column count decides how many per-row checkboxes the adapter shows.
        if (settingType == SETTING_TYPE_SENSOR) {
            adapter.setColumnCount(3);
        } else {
            adapter.setColumnCount(2);
            thirdCheck.setVisibility(View.GONE);
        }

        // Sensor mode maps bits 0x01, 0x02 and 0x04 to columns 0 to 2; video mode maps 0x10 to
        // column 0 and 0x08 to column 1. For example, 0x15 gives first on, second off, third on in
        // sensor mode, and first on, second off in video mode. Rows are labelled from 1, so "1 CH"
        // is channel 0.
        for (int i = 0; i < editDevice.pushSettingInfo.channelCount; i++) {
            if (settingType == SETTING_TYPE_SENSOR) {
                adapter.addChannel((i + 1) + " CH",
                        (editDevice.pushSettingInfo.eventConfigs[i] & 0x01) != 0,
                        (editDevice.pushSettingInfo.eventConfigs[i] & 0x02) != 0,
                        (editDevice.pushSettingInfo.eventConfigs[i] & 0x04) != 0);
            } else {
                adapter.addChannel((i + 1) + " CH",
                        (editDevice.pushSettingInfo.eventConfigs[i] & 0x10) != 0,
                        (editDevice.pushSettingInfo.eventConfigs[i] & 0x08) != 0,
                        false);
            }
        }

        // The initial header state is set here because the listener only fires after a change.
        firstCheck.setChecked(adapter.isSelectAll(0));
        secondCheck.setChecked(adapter.isSelectAll(1));
        thirdCheck.setChecked(adapter.isSelectAll(2));

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    /**
     * For each channel, keeps the bits owned by the other mode and rebuilds this mode's bits from
     * the adapter rows. Bits above 0x10 are cleared in both modes.
     */
    private void applyChanges() {
        if (editDevice == null || editDevice.pushSettingInfo == null) return;

        for (int i = 0; i < editDevice.pushSettingInfo.channelCount; i++) {
            EditDevicePushAdapter.ChannelItem item = (EditDevicePushAdapter.ChannelItem) adapter.getItem(i);
            // getItem returns null past the end of the list, and that channel's byte is then left
            // as it was.
            if (item == null) continue;

            byte config;

            if (settingType == SETTING_TYPE_SENSOR) {
                // The 0x18 mask keeps the video bits. Example: 0x1B with only the third box
                // checked becomes 0x18 | 0x04 = 0x1C.
                config = (byte) (editDevice.pushSettingInfo.eventConfigs[i] & 0x18);
                if (item.check[0]) config |= 0x01;
                if (item.check[1]) config |= 0x02;
                if (item.check[2]) config |= 0x04;
            } else {
                // The 0x07 mask keeps the sensor bits. Example: 0x1B with only the first box
                // checked becomes 0x03 | 0x10 = 0x13.
                config = (byte) (editDevice.pushSettingInfo.eventConfigs[i] & 0x07);
                if (item.check[0]) config |= 0x10;
                if (item.check[1]) config |= 0x08;
            }

            editDevice.pushSettingInfo.eventConfigs[i] = config;
        }
    }
}

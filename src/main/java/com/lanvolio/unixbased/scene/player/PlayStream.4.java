package com.lanvolio.unixbased.scene.player;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.scene.setting.SettingToolbarButton;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlayStream extends CommonFragment {

    private RenderView renderView;
    private OverlayButton overlayButton;
    private TimelineView timelineView;
    private ViewGroup timelineLayer;
    private HorizontalScrollView divideScroll;
    private ViewGroup divideLayer, ptzFuncLayer;
    private ImageButton anchorButton;
    private Button ptzZoomButton, ptzFocusButton, ptzIrisButton, ptzSpeedButton, ptzPresetButton;

    private int ptzMenuState = -1; //value : -1==none ,13==ZOOM , 14==FOCUS, 15==IRIS, 16==SPEED, 17==PRESET

    private int ptzSpeed = 1;
    private boolean isAlarmSelector = false;
    private boolean isABCSelector = false;

    private Button osdButton;

    private boolean isTalkMode = false;

    /**
     * Non-null path doubles as the recording flag that function 7 toggles on.
     */
    private String recordPath = null; //if null -> no recording, not null -> recording in progress

    private DraUtil draUtil = null;

    private View.OnClickListener alarmListener;

    private class OverlayListener implements OverlayButton.OnOverlayListener {
        @Override
        public void onAnimationFinished(boolean isShown) {
            if (isShown) {
                // While the overlay is shown, the auto-hide messages are dropped so it does not
                // close under the user; hiding re-arms them.
                mainHandler.removeMessages(58369);
                mainHandler.removeMessages(58370);
            } else
                resetAutoHideEvent();
        }

        @Override
        public void onButtonClicked(View view) {
            Integer function = (Integer) view.getTag();
            if (function != null)
                controlFunction(function);
        }
    }

    private void initOverlayButtons(ViewGroup rootView) {
        final Context context = getContext();
        if (context == null) return;

        final SharedPreferences pref = Preference.getPreference(context);
        final List<Integer> sortOrder = SettingToolbarButton.getPlayOptionSortOrder(pref);
        final int hideCount = SettingToolbarButton.getPlayOptionHideCount(pref);

        anchorButton = rootView.findViewById(R.id.more_btn);
        anchorButton.setOnClickListener(viewTmp -> {
            overlayButton.show();
            resetAutoHideEvent();
        });

        OverlayListener listener = new OverlayListener();
        overlayButton = rootView.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(anchorButton);
        overlayButton.setOnOverlayListener(listener);
        overlayButton.setIndentOffsetDp(-100);

        Button talkButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button playres_OsdButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button captureButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button recordButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button iframeButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button scaleButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button posButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_speaker, 0);
        playres_OsdButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_osd, 0);

        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_capture, 0);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_record, 0);
        iframeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_iframe, 0);
        scaleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_scale, 0);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_pos, 0);

        talkButton.setText(Localization.string("l10n_speaker"));
        playres_OsdButton.setText(Localization.string("l10n_osd"));
        captureButton.setText(Localization.string("l10n_capture"));
        recordButton.setText(Localization.string("l10n_record"));
        iframeButton.setText(Localization.string("l10n_iframe"));
        scaleButton.setText(Localization.string("l10n_stretch"));
        posButton.setText(Localization.string("l10n_pos"));

        talkButton.setTag(3);
        playres_OsdButton.setTag(5);
        captureButton.setTag(6);
        recordButton.setTag(7);
        iframeButton.setTag(8);
        scaleButton.setTag(22);
        posButton.setTag(11);

        // Order here is the order the upper buttons are laid out. Each tag is the function id that
        // controlFunction switches on, so a tag and its case there must match.
        List<Button> defaultItems = new ArrayList<>();
        defaultItems.add(posButton);
        defaultItems.add(scaleButton);
        defaultItems.add(iframeButton);
        defaultItems.add(recordButton);
        defaultItems.add(captureButton);
        defaultItems.add(playres_OsdButton);
        defaultItems.add(talkButton);

        // the first hideCount entries of the sort order are hidden
        for (int i = 0; i < hideCount; i++) {
            switch (sortOrder.get(i)) {
                case 11:
                    defaultItems.remove(posButton);
                    break;
                case 22:
                    defaultItems.remove(scaleButton);
                    break;
                case 8:
                    defaultItems.remove(iframeButton);
                    break;
                case 7:
                    defaultItems.remove(recordButton);
                    break;
                case 6:
                    defaultItems.remove(captureButton);
                    break;
                case 5:
                    defaultItems.remove(playres_OsdButton);
                    break;
                case 3:
                    defaultItems.remove(talkButton);
                    break;
            }
        }

        Button[] buttons = defaultItems.toArray(new Button[defaultItems.size()]);
        // With every option hidden, the anchor is removed instead of opening an empty overlay.
        if (defaultItems.isEmpty())
            anchorButton.setVisibility(View.GONE);
        else
            overlayButton.setUpperButtons(buttons);
    }

    private void initTimeline(ViewGroup rootView) {
        final Context context = getContext();
        if (context == null) return;

        final SharedPreferences prefs = Preference.getPreference(context);
        final boolean is24Hour = prefs.getBoolean("show24hForCalendar", true);

        timelineLayer = rootView.findViewById(R.id.timeline_control_layer);
        timelineView = rootView.findViewById(R.id.timeline_view);
        timelineView.setTimestampType(is24Hour);
        timelineView.setHandlingType(false);
        timelineView.setOnTimelineListener(new TimelineView.OnTimelineListener() {
            @Override
            public void onCursorMoved(int i) {
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                if (DebugUtils.isDebugMode)
                    Log.v("3R_Player", "play stream " + i + " position");
                movePlaybackTimestamp(i);
            }

            @Override
            public void onCursorHandling(int i) {
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                // Splits seconds from the start of the day, e.g. 45296 gives 12 h, 34 min, 56 s.
                int hour, min, sec;
                hour = i / 3600;
                i -= hour * 3600;
                min = i / 60;
                i -= min * 60;
                sec = i;

                showTimestampText(hour, min, sec);
            }

            @Override
            public void onTouched(boolean b) {
                if (b) {
                    // Same auto-hide suspension while the timeline is being touched.
                    mainHandler.removeMessages(58369);
                    mainHandler.removeMessages(58370);
                } else
                    resetAutoHideEvent();
            }

            @Override
            public void onTouchDenied(MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Only the first touch of a gesture shows the toast, not every move event.
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN))
                    centerToast(Localization.string("l10n_rec_not_support_search"), Toast.LENGTH_SHORT);
            }
        });
    }

    private void controlFunction(int function) {
        DeviceInfo device = GlobalVariables.currentDevice();
        // && binds tighter than ||, so this returns only when there is no device or neither the
        // live nor the playback link is up.
        if (device == null || !device.liveConnected && !device.playConnected) {
            Log.v("3R_Player", "Device not connected");
            return;
        }

        switch (function) {
            case 11:
                setVisiblePos(!renderView.isEnablePOS);
                break;
            case 22:
                toggleViewType();
                break;
            case 8:
                setIFrame(!device.isIFrameMode);
                break;
            case 7:
                if (recordPath != null)
                    stopRecording();
                else
                    tryToRecording();
                break;
            case 6:
                tryToCapture();
                break;
            case 5:
                osdButton.performClick();
                break;
            case 3:
                setSpeaker(renderView.selectedChannel());
                break;
            case 4:
                if (isTalkMode)
                    setTalkMode(false);
                else
                    tryToTalk();
                break;
            case 1:
                showCalendar();
                break;
            case 2:
                setPtzControl(!renderView.isPTZmode());
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                updatePtzButtons(function);
                break;
            case 10:
                setPanic(!device.isPanicRecord);
                break;
            case 9:
                // With several alarm outputs a selector opens (or closes back to the divide
                // buttons); with one, output 1 toggles, turning on when alarmFlag is zero.
                if (device.alarmCount > 1) {
                    if (isAlarmSelector)
                        updateDivideButtons();
                    else
                        updateAlarmButtons(true);
                } else
                    draUtil.setAlarm(device, 1, device.alarmFlag == 0);
                break;
            case 12: {
                renderView.resetSort();
                renderView.getSort(device);
                Database.updateChannelInfo(device);
            }
            break;
            case 18:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), 33, 1);
                break;
            case 19:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), 29, 0);
                break;
            case 20:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), 31, 0);
                break;
            case 23:
                // The selector opens only when it is not showing and the device reports an audio
                // back channel; otherwise false is passed.
                updateAudioBackChannelButtons(!isABCSelector && device.availableAudioBackChannel != 0);
                break;
        }

        // Every handled or unknown function restarts the overlay auto-hide timer.
        resetAutoHideEvent();
    }

    void numberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // Reflection on a private field of NumberPicker; if the platform lacks the
                    // field, the exception is caught and logged, and the text color set further
                    // down in the same try is skipped as well.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(numberPicker);
                    if (paint != null)
                        paint.setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setPtzUiTypePreset() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_preset, null);
        ptzFuncLayer.addView(rootView);

        NumberPicker numInput1 = rootView.findViewById(R.id.preset_num_1_input);
        NumberPicker numInput2 = rootView.findViewById(R.id.preset_num_2_input);
        NumberPicker numInput3 = rootView.findViewById(R.id.preset_num_3_input);
        numInput1.setMinValue(0);
        numInput2.setMinValue(0);
        numInput3.setMinValue(0);
        numInput1.setMaxValue(5);
        numInput2.setMaxValue(9);
        numInput3.setMaxValue(9);
        int defaultColor = CompatibleUtils.getColor(context, R.color.play_control_text_idle);
        numberPickerTextColor(numInput1, defaultColor);
        numberPickerTextColor(numInput2, defaultColor);
        numberPickerTextColor(numInput3, defaultColor);

        // Six labels for picker values 0..5, letting the hundreds wheel wrap through 0,1,2 twice.
        final String[] numbers = {"0", "1", "2", "0", "1", "2"};
        numInput1.setDisplayedValues(numbers);

        Button presetSetButton = rootView.findViewById(R.id.preset_set_btn);
        presetSetButton.setText(Localization.string("l10n_ptz_set"));
        presetSetButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            // The first picker runs 0..5 but shows "0,1,2,0,1,2", so modulo 3 recovers the shown
            // hundreds digit; picker value 4 shows "1" and gives 1. The displayed value array
            // length must equal max - min + 1 (six) or NumberPicker rejects it.
            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            // Shown digits map to a zero-based index: "1","2","5" gives 125 - 1 = 124, and the
            // highest shown "2","9","9" gives 298. Shown "000" gives -1, which is dropped below,
            // so nothing is sent.
            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), 23, num);
        });

        Button presetDelButton = rootView.findViewById(R.id.preset_del_btn);
        presetDelButton.setText(Localization.string("l10n_ptz_delete"));
        presetDelButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            // Same digit mapping as the set button; the three preset buttons must stay in step or
            // set, delete and call would address different presets.
            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), 24, num);
        });

        Button presetCallButton = rootView.findViewById(R.id.preset_call_btn);
        presetCallButton.setText(Localization.string("l10n_ptz_call"));
        presetCallButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            // Same digit mapping as the set and delete buttons.
            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), 25, num);
        });
    }

    private void setPtzUiTypeStep() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_plus_minus, null);
        ptzFuncLayer.addView(rootView);

        ImageButton plusButton = rootView.findViewById(R.id.plus_btn);
        plusButton.setOnTouchListener((v, motionEvent) -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    // Direction +1 on press; the command comes from the open PTZ menu (zoom, focus
                    // or iris).
                    final int ptzOpt = getPtzMenuCmd(ptzMenuState, 1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), ptzOpt, ptzSpeed);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE: {
                    // Command 100 with value 0 is sent on every release or cancel so the movement
                    // started on press ends when the finger lifts.
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), 100, 0);
                    return true;
                }
            }
            // The touch is consumed for all other actions so the button never treats them as a
            // click.
            return true;
        });
        ImageButton minusButton = rootView.findViewById(R.id.minus_btn);
        minusButton.setOnTouchListener((v, motionEvent) -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    // Direction -1 on press; mirrors the plus button.
                    final int ptzOpt = getPtzMenuCmd(ptzMenuState, -1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), ptzOpt, ptzSpeed);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE: {
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), 100, 0);
                    return true;
                }
            }
            return true;
        });
    }

    private void setPtzUiTypeSpeed() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_speed, null);
        ptzFuncLayer.addView(rootView);

        final TextView text = rootView.findViewById(R.id.ptz_speed_text);
        text.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));

        SeekBar seeker = rootView.findViewById(R.id.ptz_speed_seeker);
        // The seek bar is zero-based while speed starts at 1, so progress 0 is speed 1.
        seeker.setProgress(ptzSpeed - 1);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Each progress step is saved right away, including those made while dragging.
                ptzSpeed = progress + 1;
                text.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));

                savePtzSpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // keep the surrounding scroll view from stealing the drag while the seek bar is touched
        seeker.setOnTouchListener((v, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    divideScroll.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    divideScroll.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Passes the event on so the seek bar still tracks the drag.
            return v.onTouchEvent(motionEvent);
        });
    }

    private void updatePtzButtons(int value) {
        // Tapping the open PTZ menu again closes it and returns to the divide buttons.
        if (value == ptzMenuState)
            value = -1;
        ptzZoomButton.setSelected(value == 13);
        ptzFocusButton.setSelected(value == 14);
        ptzIrisButton.setSelected(value == 15);
        ptzSpeedButton.setSelected(value == 16);
        ptzPresetButton.setSelected(value == 17);

        if (value < 0) {
            updateDivideButtons();
            return;
        }

        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;
        // The PTZ panel replaces the alarm selector in the same area, so that flag is cleared.
        isAlarmSelector = false;

        ptzMenuState = value;
        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();
        // Preset and speed have their own panels; zoom, focus and iris share the plus/minus panel.
        if (value == 17)
            setPtzUiTypePreset();
        else if (value == 16)
            setPtzUiTypeSpeed();
        else
            setPtzUiTypeStep();
    }

    private void updateAlarmButtons(boolean isShow) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;

        // At most 16 alarm buttons, one per icon below; higher counts are cut to 16 so icons[i]
        // stays in range.
        final int alarmCount = device.alarmCount > 16 ? 16 : device.alarmCount;
        // Buttons are built only when the selector opens; later calls with it already open just
        // refresh the selection state. Calling with isShow false while it is closed does nothing.
        if (!isAlarmSelector) {
            if (!isShow) return;

            final int[] icons = {R.drawable.play_control_alarm_1, R.drawable.play_control_alarm_2, R.drawable.play_control_alarm_3,
                    R.drawable.play_control_alarm_4, R.drawable.play_control_alarm_5, R.drawable.play_control_alarm_6, R.drawable.play_control_alarm_7,
                    R.drawable.play_control_alarm_8, R.drawable.play_control_alarm_9, R.drawable.play_control_alarm_10, R.drawable.play_control_alarm_11,
                    R.drawable.play_control_alarm_12, R.drawable.play_control_alarm_13, R.drawable.play_control_alarm_14, R.drawable.play_control_alarm_15,
                    R.drawable.play_control_alarm_16};
            // The flags and layers are reset before the context check, so a missing context leaves
            // the area empty with the selector marked open.
            isAlarmSelector = true;
            isABCSelector = false;

            ptzMenuState = -1;
            divideLayer.removeAllViews();
            ptzFuncLayer.removeAllViews();

            final Context context = getContext();
            if (context == null) return;

            for (int i = 0; i < alarmCount; i++) {
                ImageButton alarmButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
                alarmButton.setImageResource(icons[i]);
                alarmButton.setOnClickListener(alarmListener);
                // The tag holds the zero-based output index for alarmListener.
                alarmButton.setTag(Integer.valueOf(i));
                divideLayer.addView(alarmButton);
            }
        }

        // bit i of alarmFlag marks alarm output i as active
        for (int i = 0; i < alarmCount; i++)
            divideLayer.getChildAt(i).setSelected((device.alarmFlag & (1 << i)) != 0);

    }

}

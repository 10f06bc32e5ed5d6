package com.lanvolio.unixbased.scene.player;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.data.VideoData;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;

import java.io.File;

public class PlayStream extends CommonFragment {
    private RenderView renderView = null;
    private AlertDialog warnDialog = null;
    private DraUtil draUtil = null;

    // menu - stream
    private View ptzLayer = null;
    private ViewGroup ptzFuncLayer = null;
    private ViewGroup divideLayer = null;
    private ViewGroup functionLayer = null;
    private ViewGroup timelineLayer = null;
    private ViewGroup captureProgress = null;
    private ViewGroup recordingProgress = null;
    private Button upperLiveButton = null;
    private Button liveButton = null;
    private ImageButton anchorButton = null;
    private TextView captureText = null;
    private TextView recordingText = null;
    private Button recordButton = null;
    private TimelineView timelineView = null;
    private OverlayButton overlayButton = null;
    private ImageButton playPLAY = null;

    private int autoFocusChannel = -2;
    private int ptzMenuState = -1;
    private int[] timestamp = null;
    private long lastAbcSelected = 0;
    private float playrate = 1.0f;
    private boolean isOverlayVisible = true;
    private boolean isRequestRecord = false;
    private boolean isAlarmSelector = false;
    private boolean isABCSelector = false;
    private boolean isClassicMode = true;
    private boolean isStreamPlayed = false;
    private String recordPath = null;

    // single or classic divide listener
    private View.OnClickListener classicListener;

    // single or scroll divide listener
    private View.OnClickListener scrollListener;

    // multi-audio back channel divide listener
    private View.OnClickListener abcListener;

    /**
     * Shows one button per audio back channel the device supports, and only while live is
     * connected. When showSelector is false, the regular divide buttons are rebuilt in place of
     * the selector.
     */
    private void updateAudioBackChannelButtons(boolean showSelector) {
        final DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo == null || !deviceInfo.liveConnected) {
            return;
        }

        if (!showSelector) {
            updateDivideButtons();
            return;
        }

        final int[] drawableIds = {
                R.drawable.play_control_alarm_1,
                R.drawable.play_control_alarm_2,
                R.drawable.play_control_alarm_3,
                R.drawable.play_control_alarm_4,
                R.drawable.play_control_alarm_5,
                R.drawable.play_control_alarm_6,
                R.drawable.play_control_alarm_7,
                R.drawable.play_control_alarm_8,
                R.drawable.play_control_alarm_9,
                R.drawable.play_control_alarm_10,
                R.drawable.play_control_alarm_11,
                R.drawable.play_control_alarm_12,
                R.drawable.play_control_alarm_13,
                R.drawable.play_control_alarm_14,
                R.drawable.play_control_alarm_15,
                R.drawable.play_control_alarm_16,
                R.drawable.play_control_alarm_17,
                R.drawable.play_control_alarm_18,
                R.drawable.play_control_alarm_19,
                R.drawable.play_control_alarm_20,
                R.drawable.play_control_alarm_21,
                R.drawable.play_control_alarm_22,
                R.drawable.play_control_alarm_23,
                R.drawable.play_control_alarm_24,
                R.drawable.play_control_alarm_25,
                R.drawable.play_control_alarm_26,
                R.drawable.play_control_alarm_27,
                R.drawable.play_control_alarm_28,
                R.drawable.play_control_alarm_29,
                R.drawable.play_control_alarm_30,
                R.drawable.play_control_alarm_31,
                R.drawable.play_control_alarm_32,
        };

        // The ABC selector, the alarm selector and the PTZ menu share divideLayer and
        // ptzFuncLayer. Only one of them can be active at a time, so the other flags are reset
        // before the layers are cleared.
        isAlarmSelector = false;
        isABCSelector = true;
        ptzMenuState = -1;

        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        Context context = getContext();
        if (context == null) {
            return;
        }

        // The button is enabled only once more than 900 ms have passed since lastAbcSelected,
        // because of the +100; for example 950 ms after a selection gives 1050 > 1000, so it is
        // enabled. This keeps repeated taps from switching back channels too quickly.
        boolean enabled = System.currentTimeMillis() - lastAbcSelected + 100 > 1000;
        for (int channel = 0; channel < deviceInfo.channelCount(); channel++) {
            // Bit n of availableAudioBackChannel marks channel n as usable. Only those channels
            // get a button, so child indexes in divideLayer need not match channel numbers. That
            // is why the tag holds the channel number.
            if ((deviceInfo.availableAudioBackChannel & (1 << channel)) == 0) {
                continue;
            }

            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            // drawableIds has 32 entries, so a channel of 32 or higher would run past the end of
            // the array. The same limit applies to the 1 << channel shift on an int.
            imageButton.setImageResource(drawableIds[channel]);
            imageButton.setOnClickListener(abcListener);
            imageButton.setEnabled(enabled);
            imageButton.setTag(channel);
            divideLayer.addView(imageButton);
        }

        // Selection is set in a second pass, over the buttons that were actually added. The loop
        // variable here is a child index, not a channel, and the real channel is read back from
        // the tag.
        for (int channel = 0; channel < divideLayer.getChildCount(); channel++) {
            ImageButton imageButton = (ImageButton) divideLayer.getChildAt(channel);
            int position = (int) imageButton.getTag();
            imageButton.setSelected(position == deviceInfo.currentAudioBackChannel);
        }
    }

    /**
     * Rebuilds divideLayer. It always starts with the classic/scroll toggle, followed by the
     * divide buttons for the current render module. It returns early, leaving the layers empty,
     * when no device is live- or play-connected.
     */
    private void updateDivideButtons() {
        RenderModule module = renderView.getRenderModule();
        if (module == null) {
            return;
        }

        isAlarmSelector = false;
        isABCSelector = false;
        ptzMenuState = -1;

        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo == null || (!deviceInfo.liveConnected && !deviceInfo.playConnected)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // 1. classic <-> scroll mode toggle button
        ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
        if (isClassicMode) {
            imageButton.setImageResource(R.drawable.view_classic_light);
            imageButton.setOnClickListener(view -> {
                RenderModule renderModule = renderView.getRenderModule();
                if (renderModule == null) {
                    return;
                }

                if (renderView.isPTZmode()) {
                    return;
                }

                // High-res (single channel) mode always maps to one scroll column. The column
                // count is then capped by channel count: 1–4 gives 1 column, 5–9 gives 2, 10–16
                // gives 3, and more than 16 gives 4. For example, 3 columns on an 8-channel device
                // become 2.
                int columnIndex = renderModule.getColumnCount();
                if (renderModule instanceof RenderModuleHighRes) {
                    columnIndex = 1;
                }

                int value = 0;
                if (deviceInfo.channelCount() > 16) {
                    value = 4;
                } else if (deviceInfo.channelCount() > 9) {
                    value = 3;
                } else if (deviceInfo.channelCount() > 4) {
                    value = 2;
                } else if (deviceInfo.channelCount() > 0) {
                    value = 1;
                }

                if (columnIndex > value) {
                    columnIndex = value;
                }

                setScrollViewer(columnIndex);
                updateStream();
            });
        } else {
            imageButton.setImageResource(R.drawable.view_scroll_light);
            imageButton.setOnClickListener(view -> {
                RenderModule renderModule = renderView.getRenderModule();
                if (renderModule == null) {
                    return;
                }

                if (renderView.isPTZmode()) {
                    return;
                }

                // Switching back to classic keeps the scroll view's column count as the grid size.
                setClassicViewer(renderModule.getColumnCount());
                updateStream();
            });
        }
        divideLayer.addView(imageButton);

        // RenderModuleScroll gets the column buttons. Every other module, including high-res and
        // classic, gets the grid-divide buttons.
        if (module instanceof RenderModuleScroll) {
            updateDivideScrollView(module, deviceInfo);
        } else {
            updateDivideClassicView(module, deviceInfo);
        }
    }

    private void updateDivideClassicView(RenderModule module, DeviceInfo deviceInfo) {
        boolean classicMode = module instanceof RenderModuleClassic;
        // columnIndex is 0-based, so a 3×3 classic grid selects the button at index 2, which is
        // tagged 3.
        int columnIndex = module.getColumnCount() - 1;

        // functional divide buttons
        int count;
        // The number of grid buttons follows channel count: 1–4 gives 2 buttons (up to 2×2), 5–9
        // gives 3, 10–16 gives 4, 17–25 gives 5, and more than 25 gives 6. Zero channels gives no
        // buttons.
        if (deviceInfo.channelCount() > 25) {
            count = 6;
        } else if (deviceInfo.channelCount() > 16) {
            count = 5;
        } else if (deviceInfo.channelCount() > 9) {
            count = 4;
        } else if (deviceInfo.channelCount() > 4) {
            count = 3;
        } else if (deviceInfo.channelCount() > 0) {
            count = 2;
        } else {
            count = 0;
        }

        final int[] drawableIds = {
                R.drawable.play_control_div_1,
                R.drawable.play_control_div_2,
                R.drawable.play_control_div_3,
                R.drawable.play_control_div_4,
                R.drawable.play_control_div_5,
                R.drawable.play_control_div_6
        };

        Context context = getContext();
        if (context == null) {
            return;
        }

        for (int index = 0; index < count; index++) {
            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            imageButton.setImageResource(drawableIds[index]);
            imageButton.setOnClickListener(classicListener);
            imageButton.setTag(index + 1);
            divideLayer.addView(imageButton);

            // Button 1 stands for the single high-res view, so it is selected by module type
            // rather than by column count. The other buttons are selected only in classic mode.
            if (index == 0) {
                imageButton.setSelected(module instanceof RenderModuleHighRes);
            } else {
                imageButton.setSelected(index == columnIndex && classicMode);
            }
        }
    }

    private void updateDivideScrollView(RenderModule module, DeviceInfo deviceInfo) {
        // The scroll buttons are capped at 4 columns, matching the limit applied when switching
        // from classic to scroll.
        int currentIndex = module.getColumnCount() - 1;

        // functional divide buttons
        int count;
        if (deviceInfo.channelCount() > 16) {
            count = 4;
        } else if (deviceInfo.channelCount() > 9) {
            count = 3;
        } else if (deviceInfo.channelCount() > 4) {
            count = 2;
        } else if (deviceInfo.channelCount() > 0) {
            count = 1;
        } else {
            count = 0;
        }

        final int[] drawableIds = { R.drawable.play_control_col_1, R.drawable.play_control_col_2, R.drawable.play_control_col_3, R.drawable.play_control_col_4 };

        Context context = getContext();
        if (context == null) {
            return;
        }

        for (int index = 0; index < count; index++) {
            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            imageButton.setImageResource(drawableIds[index]);
            imageButton.setOnClickListener(scrollListener);
            imageButton.setTag(index + 1);
            imageButton.setSelected(index == currentIndex);
            divideLayer.addView(imageButton);
        }
    }

    /**
     * Channels with no name, or an empty name, are shown as "CH n", counting from 1.
     */
    private void setChannelOsdTypeName(int channelCount) {
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        for (int channel = 0; channel < channelCount; channel++) {
            String channelName = draUtil.getChannelName(deviceInfo, channel);
            if (channelName == null || channelName.isEmpty()) {
                channelName = "CH " + String.valueOf(channel + 1);
            }
            renderView.setChannelName(channel, channelName);
        }
    }

    /**
     * A null timestamp means live mode. Otherwise the stream is restarted as playback at the
     * stored time, using the current high and low channel flags.
     */
    private void updateStream() {
        if (timestamp == null) {
            startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    /**
     * Does nothing while the device is already playing live or searching. Any running recording is
     * stopped first, because the stream is about to be restarted.
     */
    private void startPlayByTimestamp() {
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo == null || deviceInfo.playLive || deviceInfo.playSearch) {
            return;
        }

        if (recordPath != null) {
            stopRecording();
        }

        if (timestamp == null) {
            if (deviceInfo.liveConnected) {
                int channelCount = deviceInfo.channelCount();
                setChannelOsdTypeName(channelCount);

                renderView.setSort(deviceInfo);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);

                // -2 means there is no channel to focus. Any higher value switches to the high-res
                // view before the stream starts.
                if (autoFocusChannel > -2) {
                    setHighResViewer(autoFocusChannel, false);
                }

                startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        } else {
            if (deviceInfo.playConnected) {
                int channelCount = deviceInfo.channelCount();
                setChannelOsdTypeName(channelCount);

                renderView.setSort(deviceInfo);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);
                timelineView.invalidate();

                if (autoFocusChannel > -2) {
                    setHighResViewer(autoFocusChannel, false);
                }

                startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        }
    }

    private void startLiveStream(int highFlag, int lowFlag) {
        if (DebugUtils.isDebugMode) {
            Log.v("3R_Player", "Start live stream: " + highFlag + ", " + lowFlag);
        }
        // Clearing timestamp here is what puts the fragment into live mode for updateStream,
        // changePlaybackDate and the recording paths.
        isStreamPlayed = true;
        timestamp = null;

        updateCalendar();

        setMenuOptions(0);
        updateButtonState(true);

        timelineView.visibleChannel = highFlag | lowFlag;
        // A time of 24:00:00 places the timeline at the end of the day for live view.
        timelineView.setInitialTime(24, 0, 0);
        anchorButton.setVisibility(View.GONE);
        functionLayer.setVisibility(View.VISIBLE);
        ptzLayer.setVisibility(View.GONE);

        upperLiveButton.setText(Localization.string("l10n_playback"));
        liveButton.setText(Localization.string("l10n_playback"));

        showOverlayMenu(isOverlayVisible);

        // start live stream
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        draUtil.startLiveStream(deviceInfo, highFlag, lowFlag);

        if (lowFlag != 0) {
            showToastText("LIVE");
        }
    }

    /**
     * Requires a non-null timestamp laid out as date parts at indexes 0–2 and hour, minute and
     * second at indexes 3–5.
     */
    private void startPlayback(int highFlag, int lowFlag) {
        if (recordPath != null) {
            stopRecording();
        }
        isStreamPlayed = true;

        updatePlayControlButton();
        setPtzControl(false);
        setTalkMode(false);
        setMenuOptions(1);
        updateButtonState(true);

        timelineLayer.setVisibility(View.VISIBLE);
        timelineView.setVisibility(View.VISIBLE);
        timelineView.visibleChannel = highFlag | lowFlag;
        timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
        timelineView.invalidate();
        // The anchor button is shown only when the overlay has buttons.
        if (overlayButton.size() > 0) {
            anchorButton.setVisibility(View.VISIBLE);
        }
        functionLayer.setVisibility(View.GONE);
        ptzLayer.setVisibility(View.GONE);

        upperLiveButton.setText(Localization.string("l10n_live"));
        liveButton.setText(Localization.string("l10n_live"));

        showOverlayMenu(isOverlayVisible);

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        draUtil.startPlayStream(deviceInfo, highFlag, lowFlag, timestamp, playrate);
        if (lowFlag > 0) {
            showTimestampText(timestamp[3], timestamp[4], timestamp[5]);
        }
    }

    private void changePlaybackDate() {
        boolean isLive = timestamp == null;
        timelineView.clear();

        if (isLive) {
            timelineView.setInitialTime(24, 0, 0);
            timelineView.invalidate();

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", "Change playback date, live");
                Log.i("3R_Player", "timeline set to 24h");
            }
        } else {
            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", "Change playback date: " + timestamp[0] + "-" + timestamp[1] + "-" + timestamp[2]);
                Log.i("3R_Player", "timeline set to " + timestamp[3] + ":" + timestamp[4] + ":" + timestamp[5]);
            }
        }

        updateButtonState(true);
        if (isLive) {
            upperLiveButton.setText(Localization.string("l10n_playback"));
            liveButton.setText(Localization.string("l10n_playback"));
        } else {
            upperLiveButton.setText(Localization.string("l10n_live"));
            liveButton.setText(Localization.string("l10n_live"));
        }

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        // Pending messages with this id are removed before stopping the stream, so none of them
        // runs against the old stream after the date changes.
        mainHandler.removeMessages(58372);
        draUtil.stopStream(deviceInfo);
        draUtil.loadSearchData(deviceInfo);
        if (!isLive) {
            // In live mode no play position is set; only the search data is reloaded.
            draUtil.setPlayPos(deviceInfo, timestamp);
        }
        updateCalendar();
    }

    private void movePlaybackTimestamp(int seconds) {
        boolean isLive = timestamp == null;
        if (isLive) {
            // When coming from live, the current date is taken from the clock, and only its time
            // fields are replaced below.
            timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        }

        // seconds counts from midnight. For example, 3725 gives 1:02:05.
        int pos = seconds;
        timestamp[3] = pos / 3600;
        pos -= timestamp[3] * 3600;
        timestamp[4] = pos / 60;
        pos -= timestamp[4] * 60;
        timestamp[5] = pos;
        showTimestampText(timestamp[3], timestamp[4], timestamp[5]);

        renderView.resetPosString();

        if (isLive) {
            // A paused playback (playrate of 0) is resumed at normal speed after seeking.
            if (playrate == 0) {
                playrate = 1;
                updatePlayControlButton();
            }
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            draUtil.setPlayPos(deviceInfo, timestamp);

            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();
            if (playrate == 0) {
                playrate = 1;
                draUtil.setPlayRate(deviceInfo, playrate);
                updatePlayControlButton();
            }
        }
    }

    private void showSafRationale() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(Localization.string("l10n_permission_saf"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    GlobalVariables.fileHandler(context).requestPermission(this);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void tryToCapture() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        VideoData[] frames = renderView.getVisibleChannels();
        if (frames == null) {
            Log.w("3R_Player", "No frame for capture");
            centerToast(Localization.string("l10n_no_frame_data"), Toast.LENGTH_SHORT);
            return;
        }

        // isRequestRecord tells the shared storage-permission result whether to capture or to
        // record.
        isRequestRecord = false;
        // Before API 29, the runtime storage permission is requested, and the "permissionStorage"
        // key carries on the capture or recording. From API 29 on, the file handler's own
        // permission is used, and the rationale dialog is shown when that permission is missing.
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localization.string("l10n_permission_desc_capture"), "permissionStorage");
        } else {
            if (fileHandler.isPermitted()) {
                captureText.setText(Localization.string("l10n_save_capture_file"));
                captureProgress.setVisibility(View.VISIBLE);
                startWorkerTaskWithArgs(42816, 0, 0, frames);
            } else {
                showSafRationale();
            }
        }
    }

    private void tryToTalk() {
        checkPermission(Manifest.permission.RECORD_AUDIO, Localization.string("l10n_permission_desc_audio"), "permissionAudio");
    }

    private void tryToRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        isRequestRecord = true;
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localization.string("l10n_permission_desc_recording"), "permissionStorage");
        } else {
            if (fileHandler.isPermitted()) {
                startRecording();
            } else {
                showSafRationale();
            }
        }
    }

    private void startRecording() {
        // Recording needs at least 300 MiB (314,572,800 bytes) of free external storage.
        long maxMemorySize = 1024 * 1024 * 300;
        long availableMemorySize = IOUtils.getAvailableExternalStorage();

        if (availableMemorySize < maxMemorySize) {
            Log.w("3R_Player", "Not enough space for recording: " + availableMemorySize + " byte(s)");

            if (warnDialog != null) {
                warnDialog.dismiss();
            }
            warnDialog = showSimplePopup(Localization.string("l10n_warning"), Localization.string("l10n_not_enough_space"));

            return;
        }

        File folder = getExternalCacheDir();
        if (folder == null || !folder.exists()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Each recording gets its own folder in the external cache, named by the start time in
        // milliseconds.
        recordPath = folder.getAbsolutePath() + File.separator + String.valueOf(currentTime);

        File savePathFolder = new File(recordPath);
        if (!savePathFolder.exists()) {
            if (savePathFolder.mkdirs()) {
                if (DebugUtils.isDebugMode) {
                    Log.v("3R_Player", "Create new save folder");
                }
            } else {
                Log.e("3R_Player", "Failed to create save folder");
                // recordPath is cleared whenever recording does not start, because a non-null
                // value means a recording is active elsewhere in this class.
                recordPath = null;
                return;
            }
        }

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();

        boolean success = false;
        if (timestamp == null) {
            success = draUtil.startLiveRecording(deviceInfo, recordPath);
        } else {
            // A negative rate is toggled through the play button before playback recording starts.
            if (playrate < 0) {
                playPLAY.performClick();
            }
            success = draUtil.startPlaybackRecording(deviceInfo, recordPath);
        }

        if (success) {
            recordButton.setSelected(true);
            overlayButton.selectUpperButton(7, true);
        } else {
            recordPath = null;
            recordButton.setSelected(false);
            overlayButton.selectUpperButton(7, false);
        }
        // Timeline search is disabled while a recording is active.
        timelineView.isAllowSearch = recordPath == null;
    }

    private void stopRecording() {
        if (recordPath == null) {
            return;
        }
        // recordPath is not cleared here, and the progress view stays visible until the save
        // completes.
        recordingText.setText(Localization.string("l10n_save_record_file"));
        recordingProgress.setVisibility(View.VISIBLE);

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (timestamp == null) {
            draUtil.stopLiveRecording(deviceInfo);
        } else {
            draUtil.stopPlaybackRecording(deviceInfo);
        }
    }
}

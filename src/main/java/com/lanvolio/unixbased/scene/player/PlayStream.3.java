package com.lanvolio.unixbased.scene.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.module.RenderModule;
import java.util.Locale;

public class PlayStream extends CommonFragment {
    private RenderView renderView = null;
    private View ptzLayer = null;
    private OverlayButton overlayButton = null;
    private ViewGroup disconnectMessage = null;
    private ViewGroup functionLayer = null;
    private ViewGroup buttonLayer = null;
    private ViewGroup connectionProgress = null;
    private ViewGroup recordingProgress = null;
    private ViewGroup captureProgress = null;
    private TextView upperText = null;
    private Button upperLiveButton = null;
    private Button ptzButton = null;
    private Button captureButton = null;
    private Button recordButton = null;
    private Button alarmButton = null;
    private Button talkButton = null;
    private Button panicButton = null;
    private Button speakerButton = null;
    private Button iFrameButton = null;
    private Button viewTypeButton = null;
    private Button posButton = null;
    private Button osdButton = null;
    private Button liveButton = null;
    private Button calendarButton = null;
    private TextView recordingText = null;
    private TextView captureText = null;
    private Button ptzZoomButton = null;
    private Button ptzFocusButton = null;
    private Button ptzIrisButton = null;
    private Button ptzSpeedButton = null;
    private Button ptzPresetButton = null;
    private Button ptzOnePushButton = null;
    private Button ptzMenuButton = null;
    private Button ptzReturnButton = null;

    private TextView toastText = null;
    private ImageButton playFR = null;
    private ImageButton playREW = null;
    private ImageButton playPAUSE = null;
    private ImageButton playPLAY = null;
    private ImageButton playFF = null;

    private DraUtil draUtil = null;
    private int reconnectCount = 0;
    private int[] timestamp = null;
    private float playrate = 1.0f;
    private boolean isRelayWarning = true;
    private boolean showCalendarFlag = false;
    private String recordPath = null;

    /**
     * Wires the control strip: every tagged button shares one click listener that passes its
     * integer tag to controlFunction, so a tag value is the function id and must stay unique. The
     * upper back button and scroll/touch hooks are set before the Context check, so they work even
     * when the button rows are not built.
     */
    private void initControlButton(ViewGroup v) {
        HorizontalScrollView hScroll = v.findViewById(R.id.scroll_view);
        // View.setOnScrollChangeListener exists only from API 23, hence the check above
        // LOLLIPOP_MR1 (22); on older devices scrolling the strip does not delay auto-hide.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hScroll.setOnScrollChangeListener((view, i, i1, i2, i3) -> {
                resetAutoHideEvent();
            });
        }

        functionLayer = v.findViewById(R.id.function_layer);
        buttonLayer = v.findViewById(R.id.control_button_layer);
        // Returning false keeps the touch unconsumed, so the buttons inside still get their clicks
        // while the auto-hide timer is reset.
        buttonLayer.setOnTouchListener((v1, event) -> {
            resetAutoHideEvent();
            return false;
        });

        View.OnClickListener listener = v1 -> {
            // Views without a tag give null here and are ignored instead of failing on unboxing.
            Integer id = (Integer)v1.getTag();
            if (id != null) {
                controlFunction(id);
            }
        };

        ImageButton btn;
        btn = v.findViewById(R.id.control_left_btn);
        btn.setOnClickListener(v1 -> {
            popFragment();
        });

        // Without a Context no button can be inflated; returning here leaves every field below
        // null, so later code must not assume they exist.
        Context context = getContext();
        if (context == null) {
            return;
        }

        upperText = v.findViewById(R.id.control_text);

        // Buttons are inflated with a null parent and no layout params; they are only created here
        // and are not attached to any layout in this method.
        ptzButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_ptz, 0, 0);
        ptzButton.setText(Localization.string("l10n_ptz_control"));
        ptzButton.setOnClickListener(listener);
        ptzButton.setTag(2);

        captureButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_capture, 0, 0);
        captureButton.setText(Localization.string("l10n_capture"));
        captureButton.setOnClickListener(listener);
        captureButton.setTag(6);

        recordButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_record, 0, 0);
        recordButton.setText(Localization.string("l10n_record"));
        recordButton.setOnClickListener(listener);
        recordButton.setTag(7);

        alarmButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_alert, 0, 0);
        alarmButton.setText(Localization.string("l10n_alarm"));
        alarmButton.setOnClickListener(listener);
        alarmButton.setTag(9);

        talkButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_talk, 0, 0);
        talkButton.setText(Localization.string("l10n_talk"));
        talkButton.setOnClickListener(listener);
        talkButton.setTag(4);

        speakerButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_speaker, 0, 0);
        speakerButton.setText(Localization.string("l10n_speaker"));
        speakerButton.setOnClickListener(listener);
        speakerButton.setTag(3);

        panicButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        panicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_panic, 0, 0);
        panicButton.setText(Localization.string("l10n_panic"));
        panicButton.setOnClickListener(listener);
        panicButton.setTag(10);

        iFrameButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        iFrameButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_iframe, 0, 0);
        iFrameButton.setText(Localization.string("l10n_iframe"));
        iFrameButton.setOnClickListener(listener);
        iFrameButton.setTag(8);

        viewTypeButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        viewTypeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_scale, 0, 0);
        viewTypeButton.setText(Localization.string("l10n_stretch"));
        viewTypeButton.setOnClickListener(listener);
        viewTypeButton.setTag(22);

        posButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_pos, 0, 0);
        posButton.setText(Localization.string("l10n_pos"));
        posButton.setOnClickListener(listener);
        posButton.setTag(11);

        osdButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_osd, 0, 0);
        osdButton.setText(Localization.string("l10n_osd"));
        // The OSD button has its own handler and no tag, so it never reaches controlFunction. It
        // cycles three states: off, then on, then on with letterbox when the offset rate is
        // exactly 0, then off. When no render module exists and OSD is on, nothing changes and OSD
        // stays on.
        osdButton.setOnClickListener(v1 -> {
            SharedPreferences prefs = Preference.getPreference(context);
            RenderModule renderModule = renderView.getRenderModule();
            if (renderView.isDrawOSD) {
                if (renderModule != null && renderModule.getOsdOffsetRate() == 0.0f) {
                    renderModule.setOsdLetterBox(true);
                    renderModule.prepareRender(true, false);
                    // The letterbox choice is saved under "viewerOsdLetterBox" so it can be
                    // restored later; turning OSD on from off does not write the preference.
                    prefs.edit().putBoolean("viewerOsdLetterBox", true).apply();
                } else if (renderModule != null) {
                    renderModule.setOsdLetterBox(false);
                    renderModule.prepareRender(true, false);
                    renderView.isDrawOSD = false;
                    prefs.edit().putBoolean("viewerOsdLetterBox", false).apply();
                }
            } else {
                renderView.isDrawOSD = true;
            }
            renderView.requestRender();

            osdButton.setSelected(renderView.isDrawOSD);
            // Upper overlay button 5 mirrors the OSD state so both controls show the same
            // selection.
            overlayButton.selectUpperButton(5, renderView.isDrawOSD);

            resetAutoHideEvent();
        });

        calendarButton = v.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(listener);
        calendarButton.setTag(1);

        // Shared by both live buttons: switches between live view (timestamp null) and playback.
        // The open stream is stopped first, and recording, speaker and talk are turned off so none
        // of them carry over to the other mode.
        View.OnClickListener btnListener = v1 -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null) {
                Log.v("3R_Player", "No device info");
                return;
            }

            if (!checkNetworkForConnection()) {
                Log.v("3R_Player", "No network connection");
                return;
            }

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", (timestamp == null ? "Play" : "Live") + " button activated");
            }

            // A recording in progress is closed before the stream it reads from is stopped.
            if (recordPath != null) {
                stopRecording();
            }

            setSpeaker(-1);
            setTalkMode(false);

            draUtil.stopStream(deviceInfo);
            // A mode switch starts a new connection, so earlier reconnect attempts must not count
            // against it.
            reconnectCount = 0;
            if (timestamp == null) { // Live -> Play
                // With no playback connection yet, the calendar flag is set so the calendar can
                // open once the connection made below completes, instead of opening now on an
                // unconnected device.
                if (!deviceInfo.playConnected) {
                    showCalendarFlag = true;
                    checkNetworkAndConnection(deviceInfo, false, true);
                } else {
                    showCalendar();
                }
            } else { // Play -> Live
                // Before timestamp is cleared, a playback date other than today is moved back so
                // live view does not keep a past date.
                if (!isToday()) {
                    changePlaybackDate();
                }
                timestamp = null;
                if (!deviceInfo.liveConnected) {
                    checkNetworkAndConnection(deviceInfo, true, false);
                } else {
                    startPlayByTimestamp();
                }
            }
        };

        upperLiveButton = v.findViewById(R.id.control_live_btn);
        upperLiveButton.setOnClickListener(btnListener);

        liveButton = v.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(btnListener);

        ptzZoomButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzZoomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_zoom, 0, 0);
        ptzZoomButton.setText(Localization.string("l10n_ptz_zoom"));
        ptzZoomButton.setOnClickListener(listener);
        ptzZoomButton.setTag(13);

        ptzFocusButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzFocusButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_focus, 0, 0);
        ptzFocusButton.setText(Localization.string("l10n_ptz_focus"));
        ptzFocusButton.setOnClickListener(listener);
        ptzFocusButton.setTag(14);

        ptzIrisButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzIrisButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_iris, 0, 0);
        ptzIrisButton.setText(Localization.string("l10n_ptz_iris"));
        ptzIrisButton.setOnClickListener(listener);
        ptzIrisButton.setTag(15);

        ptzSpeedButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzSpeedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_speed, 0, 0);
        ptzSpeedButton.setText(Localization.string("l10n_ptz_speed"));
        ptzSpeedButton.setOnClickListener(listener);
        ptzSpeedButton.setTag(16);

        ptzPresetButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzPresetButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_preset, 0, 0);
        ptzPresetButton.setText(Localization.string("l10n_ptz_preset"));
        ptzPresetButton.setOnClickListener(listener);
        ptzPresetButton.setTag(17);

        ptzOnePushButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzOnePushButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_onepush, 0, 0);
        ptzOnePushButton.setText(Localization.string("l10n_ptz_one_push"));
        ptzOnePushButton.setOnClickListener(listener);
        ptzOnePushButton.setTag(18);

        ptzMenuButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_menu, 0, 0);
        ptzMenuButton.setText(Localization.string("l10n_ptz_menu"));
        ptzMenuButton.setOnClickListener(listener);
        ptzMenuButton.setTag(19);

        ptzReturnButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzReturnButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_return, 0, 0);
        ptzReturnButton.setText(Localization.string("l10n_ptz_return"));
        ptzReturnButton.setOnClickListener(listener);
        ptzReturnButton.setTag(20);
    }

    private void initMessages(ViewGroup v) {
        disconnectMessage = v.findViewById(R.id.disconnect_message_layer);
        TextView text = disconnectMessage.findViewById(R.id.disconnect_message_text);
        text.setText(Localization.string("l10n_device_disconnected"));

        Button btn = disconnectMessage.findViewById(R.id.reconnect_button);
        // Reconnect keeps the current mode: the two flags passed are live = timestamp null and
        // playback = timestamp present, so exactly one is true. The relay warning is re-armed and
        // the retry count reset so this manual attempt starts fresh.
        btn.setOnClickListener(v1 -> {
            isRelayWarning = true;
            reconnectCount = 0;
            hideConnectMessages();
            // currentDevice() may return null here; checkNetworkAndConnection receives it
            // unchecked.
            checkNetworkAndConnection(GlobalVariables.currentDevice(),
                    timestamp == null, timestamp != null);
        });

        connectionProgress = v.findViewById(R.id.connection_progress_layer);
        text = connectionProgress.findViewById(R.id.progress_message);
        text.setText(Localization.string("l10n_connect_to_device"));

        recordingProgress = v.findViewById(R.id.recording_progress_layer);
        recordingText = recordingProgress.findViewById(R.id.progress_rec_message);
        recordingText.setText(Localization.string("l10n_save_record_file"));

        captureProgress = v.findViewById(R.id.capture_progress_layer);
        captureText = captureProgress.findViewById(R.id.progress_capture_message);
        captureText.setText(Localization.string("l10n_save_capture_file"));
    }

    /**
     * Playback speed controls. playrate is signed: negative is reverse, 0 is pause, 1 is normal
     * forward. Every handler checks for a playback connection before sending a rate and refreshes
     * the buttons after.
     */
    private void initPlaybackControl(ViewGroup v) {
        playFR = v.findViewById(R.id.fast_rewind_btn);
        playFR.setOnClickListener(v1 -> {
            resetAutoHideEvent();

            // Reverse playback is refused while recording; fast forward, pause and play are not
            // limited this way.
            if (recordPath != null) {
                centerToast(Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // From any rate above -2 (forward, pause or -1) the first press goes straight to -2,
            // and later presses double the magnitude: -2, -4, -8, -16, -32. At -32 the rate stays
            // the same but is still shown and sent.
            if (playrate > -2.0f) {
                playrate = -2.0f;
            }
            else if (playrate > -32.0f) {
                playrate *= 2.0f;
            }
            // "%.0fx" prints the rate as a whole number, so -4.0 shows as "-4x".
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);
            updatePlayControlButton();
        });
        playREW = v.findViewById(R.id.rewind_btn);
        playREW.setOnClickListener(v1 -> {
            resetAutoHideEvent();

            if (recordPath != null) {
                centerToast(Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            playrate = -1.0f;
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playPAUSE = v.findViewById(R.id.pause_btn);
        playPAUSE.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Pause is sent as a rate of 0 rather than as a separate command; play then restores
            // 1.
            playrate = 0.0f;
            showToastText("❚❚");
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playPLAY = v.findViewById(R.id.play_btn);
        playPLAY.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            playrate = 1.0f;
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playFF = v.findViewById(R.id.fast_forward_btn);
        playFF.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Mirrors rewind: any rate below 2, including reverse and pause, jumps to 2, then
            // doubles 2, 4, 8, 16, 32 and stays at 32.
            if (playrate < 2.0f) {
                playrate = 2.0f;
            }
            else if (playrate < 32.0f) {
                playrate *= 2.0f;
            }
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        toastText = v.findViewById(R.id.toast_text);

        ptzLayer = v.findViewById(R.id.ptz_control_layer);
    }

}

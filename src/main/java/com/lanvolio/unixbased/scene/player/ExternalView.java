/*
 * Plays live and recorded video from the device held in GlobalVariables.currentDevice() and hosts
 * the controls around it: channel layouts, PTZ, audio, talk, alarms, capture and recording.
 * Connection events arrive from DraUtil through DraUtilListener. Decoded-frame notices arrive from
 * the native library through DraListener and are pushed into RenderView, and both listeners steer
 * the buttons built here. The field timestamp picks the mode for nearly every branch: null means
 * live, and a six-field date-time array means playback at that position. Delayed mainHandler
 * messages drive overlay auto-hiding, reconnect retries, timeline refresh and the deferred
 * disconnect. Capture and record files are written on the worker side and reported back through
 * mainProcess.
 */
package com.lanvolio.unixbased.scene.player;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.dra.OnDraListener;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.libs.SlideTouchListener;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.scene.setting.SettingToolbarButton;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.type.MenuItem;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.type.RecordData;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.MenuSortUtils;
import com.lanvolio.unixbased.view.OnRenderListener;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.data.VideoData;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;
import com.lanvolio.unixbased.view.module.RenderPTZController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity does not connect in onCreate; the connection starts from the delayed
 * EVENT_INITIALIZE message. Leaving the screen schedules a disconnect that onResume can still
 * cancel.
 */
@SuppressWarnings("unused")
public class ExternalView extends DSActivity {
    private static final String TAG = "3R_Player";

    // Devices
    private NetworkState networkState = null;
    private ViewGroup titleLayer = null;
    private Button panicButton = null;

    /**
     * Open while the user picks among several recordings of one date; onSearchReiEnd does not
     * start playback while it is non-null.
     */
    private AlertDialog recordSelectDialog = null;
    /**
     * Holds at most one warning, info or login dialog at a time; each new one dismisses the
     * previous one, and onPause dismisses it.
     */
    private AlertDialog warnDialog = null;

    // Audio
    private final AudioReader audioReader = new AudioReader();

    // DRA Listener
    private DraUtilListener draUtilListener = null;
    private DraListener draListener = null;

    // DRA stream controller
    private DraUtil draUtil = null;

    // Playback calendar
    private PlayCalendar calendar = null;

    // States
    private int reconnectCount = 0;
    /**
     * Channel to show in high-resolution once streaming starts, taken from the intent or an event;
     * -1 means none, and the first received frame resets it to -1.
     */
    private int autoFocusChannel = -1;
    /**
     * Set only through setMenuOptions; the frame listeners drop any frame whose source does not
     * match it, which guards the moment of a mode switch.
     */
    private int menuState = -1;   // live: 0, playback: 1
    /**
     * Which PTZ sub-panel, as a MENU_ID_PTZ_* value, is open in the divide row, or -1 when none
     * is.
     */
    private int ptzMenuState = -1;
    /**
     * PTZ speed counted from 1, tied to the speed seek bar as progress + 1 and stored per channel
     * in device.ptzSpeed.
     */
    private int ptzSpeed = 1;

    // Playback
    private int[] timestamp = null;     // 0: year, 1: month, 2: day, 3: hour, 4: min, 5: sec
    /**
     * Index of the recording to load when the chosen date has more than one; passed to
     * loadSearchDate in onSearchDiEnd.
     */
    private int playRecordIndex = 0;
    /**
     * Reference time for the talk button's re-enable delay computed in updateButtonState.
     */
    private long lastTalkDisabled = 0;
    /**
     * Time of the last accepted audio back channel selection, used for the 900 ms selection
     * throttle.
     */
    private long lastAbcSelected = 0;
    /**
     * Playback speed sent to the device: negative plays backward, 0 pauses, and the magnitude is
     * capped at 32 by the speed buttons.
     */
    private float playrate = 1.0f;

    /**
     * Whether the control layers are slid in; saved as the playControlOpen preference each time
     * showOverlayMenu changes it.
     */
    private boolean isOverlayVisible = true;
    /**
     * Tells the permission results whether a grant should resume recording or a capture.
     */
    private boolean isRequestRecord = false;
    /**
     * True while the divide row shows per-output alarm buttons; isABCSelector is the same flag for
     * audio back channel buttons. At most one of them is set at a time.
     */
    private boolean isAlarmSelector = false;
    private boolean isABCSelector = false;
    /**
     * Whether the last grid layout was classic rather than scroll, so leaving high-resolution
     * returns to the same kind of grid.
     */
    private boolean isClassicMode = true;
    private boolean isTalkMode = false;

    // Switching
    private boolean isPlaybackFlag = false;
    /**
     * Set once any stream has started; a calendar cancelled before that leaves the activity, since
     * there is nothing to return to.
     */
    private boolean isStreamPlayed = false;
    /**
     * Set by EVENT_INITIALIZE; before that, onResume and network changes do not try to connect.
     */
    private boolean isInitialized = false;
    /**
     * Lets the relay-connection warning appear only once per activity.
     */
    private boolean isRelayWarning = true;

    // Recording
    private String recordPath = null;

    // Renderer
    private RenderView renderView;

    // Overlay menu
    private View.OnClickListener classicListener;
    private View.OnClickListener scrollListener;
    private View.OnClickListener alarmListener;
    private View.OnClickListener abcListener;

    // Button layer
    private ImageButton anchorButton;
    /**
     * Overflow menu opened from the more button; its options are built in initOverlayButtons and
     * its clicks reach controlFunction through OverlayListener.
     */
    private OverlayButton overlayButton;

    private ViewGroup upperLayer;
    private View ptzLayer;
    private ViewGroup controlLayer;
    private View handleLayer;
    private ViewGroup timelineLayer;
    private TimelineView timelineView;

    private TextView upperText;
    private Button upperLiveButton;

    private ViewGroup buttonLayer;
    private ViewGroup functionLayer;
    private ViewGroup divideLayer;

    private View upperFuncLine;
    private ViewGroup upperFuncLayer;
    private ViewGroup playCtrlLayer;

    private HorizontalScrollView divideScroll;
    private CheckBox pinCheckbox;
    private ImageButton toggleButton;

    private Button liveButton;
    private Button calendarButton;

    private Button ptzButton;

    private Button captureButton;
    private Button recordButton;
    private Button alarmButton;
    private Button talkButton;
    private Button speakerButton;
    private Button abcButton;
    private Button iFrameButton;
    private Button viewTypeButton;
    private Button posButton;
    private Button osdButton;

    // PTZ button
    private Button ptzZoomButton;
    private Button ptzFocusButton;
    private Button ptzIrisButton;
    private Button ptzSpeedButton;
    private Button ptzPresetButton;
    private Button ptzOnePushButton;
    private Button ptzMenuButton;
    private Button ptzReturnButton;
    private ViewGroup ptzFuncLayer;

    private ImageButton playFR;
    private ImageButton playREW;
    private ImageButton playPAUSE;
    private ImageButton playPLAY;
    private ImageButton playFF;

    private TextView toastText;

    // Progress
    private ViewGroup disconnectMessage;
    private ViewGroup connectionProgress;
    private ViewGroup recordingProgress;
    private ViewGroup captureProgress;
    private TextView recordingText;
    private TextView captureText;

    /**
     * Drives the vertical dragging of controlLayer; its travel boundary is updated whenever the
     * layer's measured size changes.
     */
    private SlideTouchListener slideListener;

    private static final int MENU_STATE_LIVE = 0;
    private static final int MENU_STATE_PLAYBACK = 1;

    /**
     * Delays in milliseconds for the mainHandler messages posted below.
     */
    private static final int CONNECT_INTERVAL = 1000;
    private static final int DISCONNECT_INTERVAL = 20000;
    private static final int TOAST_HIDE_INTERVAL = 1000;
    private static final int AUTO_RECONNECT_INTERVAL = 500;
    private static final int UPDATE_TIMELINE_INTERVAL = 10000;
    private static final int UPDATE_TIMELINE_INTERVAL_SHORT = 1000;
    private static final int AUTO_FULL_HIDE_INTERVAL = 3000;
    /**
     * Partial hide fires 1000 ms before the full hide interval, that is after 2000 ms.
     */
    private static final int AUTO_PARTIAL_HIDE_INTERVAL = AUTO_FULL_HIDE_INTERVAL - 1000;
    private static final int TALK_FUNCTION_INTERVAL = 3000;
    private static final int BACK_CHANNEL_SELECT_INTERVAL = 1000;

    /**
     * Number of automatic retries that onConnected grants; each EVENT_AUTO_RECONNECT message
     * spends one of them.
     */
    private static final int AUTO_RECONNECT_COUNT = 5;

    /**
     * Message codes for mainHandler, handled in mainProcess; EVENT_BACK_CHANNEL_SELECTABLE is
     * posted by the audio back channel selector when its lock window ends.
     */
    private static final int EVENT_INITIALIZE = 0xE400;
    private static final int EVENT_AUTO_PARTIAL_HIDE = 0xE401;
    private static final int EVENT_AUTO_FULL_HIDE = 0xE402;
    private static final int EVENT_TOAST_HIDE = 0xE403;
    private static final int EVENT_UPDATE_TIMELINE = 0xE404;
    private static final int EVENT_DRAW_TIMELINE = 0xE405;
    private static final int EVENT_RETRY_CONNECT = 0xE406;
    private static final int EVENT_AUTO_RECONNECT = 0xE407;
    private static final int EVENT_CALENDAR = 0xE40C;
    private static final int EVENT_DISCONNECT = 0xE40D;

    private static final int EVENT_TALK_ENABLE = 0x8100;
    private static final int EVENT_BACK_CHANNEL_SELECTABLE = 0x8500;

    /**
     * Each code serves as the message code of both the worker message that writes files and the
     * main message that reports progress.
     */
    private static final int TASK_CAPTURE = 0xA750;
    private static final int TASK_RECORDING = 0xA751;

    /**
     * IDs used as button tags and menu item IDs. controlFunction dispatches on them, and they are
     * matched against the user's saved sort orders.
     */
    public static final int MENU_ID_CALENDAR = 0x01;
    public static final int MENU_ID_PTZ = 0x02;
    public static final int MENU_ID_SPEAKER = 0x03;
    public static final int MENU_ID_TALK = 0x04;
    public static final int MENU_ID_OSD = 0x05;
    public static final int MENU_ID_CAPTURE = 0x06;
    public static final int MENU_ID_RECORD = 0x07;
    public static final int MENU_ID_IFRAME = 0x08;
    public static final int MENU_ID_ALERT = 0x09;
    public static final int MENU_ID_PANIC = 0x0a;
    public static final int MENU_ID_POS = 0x0b;
    public static final int MENU_ID_RESET_SORT = 0x0c;
    public static final int MENU_ID_PTZ_ZOOM = 0x0d;
    public static final int MENU_ID_PTZ_FOCUS = 0x0e;
    public static final int MENU_ID_PTZ_IRIS = 0x0f;
    public static final int MENU_ID_PTZ_SPEED = 0x10;
    public static final int MENU_ID_PTZ_PRESET = 0x11;
    public static final int MENU_ID_PTZ_ONE_PUSH = 0x12;
    public static final int MENU_ID_PTZ_MENU = 0x13;
    public static final int MENU_ID_PTZ_RETURN = 0x14;
    public static final int MENU_ID_VIEW_TYPE = 0x16;
    public static final int MENU_ID_AUDIO_BACK_CH = 0x17;

    /**
     * Dra2JniLib.draInit runs before any view or listener touches the native side. createHandler
     * must come before networkState.setHandler because it supplies mainHandler. initialize creates
     * view references such as titleLayer and upperLayer that relocateLayout then reads, so those
     * two calls cannot swap. The device connection starts from EVENT_INITIALIZE, which initialize
     * posts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_play);

        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
        Dra2JniLib.draInit();
        createHandler(true);

        // Network state for connection test
        networkState = NetworkState.prepare(this);
        networkState.setHandler(mainHandler);

        initialize();
        relocateLayout();
    }

    /**
     * Removing EVENT_DISCONNECT cancels the delayed disconnect queued in onPause, so returning
     * within DISCONNECT_INTERVAL (20 s) keeps the session. A reconnect is tried only after
     * EVENT_INITIALIZE has run. It asks for live when timestamp is null and for playback
     * otherwise, and checkNetworkAndConnection only connects the half that is missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        renderView.onResume();
        if (isOverlayVisible) timelineView.invalidate();

        mainHandler.removeMessages(EVENT_DISCONNECT);
        if (isInitialized && checkNetworkForConnection()) {
            reconnectCount = 0;
            DeviceInfo device = GlobalVariables.currentDevice();
            checkNetworkAndConnection(device, timestamp == null, timestamp != null);
        } else connectionProgress.setVisibility(View.GONE);
    }

    /**
     * The timeline position is first copied into timestamp so playback can resume there, an active
     * recording is stopped, and the speaker is turned off. The disconnect is deferred by
     * DISCONNECT_INTERVAL with the device in message.obj, and EVENT_DISCONNECT later skips it if a
     * disconnection is already reserved. PTZ and talk are switched off last so no movement or
     * microphone stream stays active while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        renderView.onPause();
        if (timestamp != null) {
            timelineView.getPlayTimestamp(timestamp);
        }
        if (recordPath != null) stopRecording();
        if (warnDialog != null) {
            warnDialog.dismiss();
            warnDialog = null;
        }
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null) {
            if (device.audioChannel > -1) setSpeaker(-1);
            Message message = Message.obtain();
            message.what = EVENT_DISCONNECT;
            message.obj = device;
            mainHandler.sendMessageDelayed(message, DISCONNECT_INTERVAL);
        }

        setPtzControl(false);
        setTalkMode(false);
    }

    /**
     * Temporary login credentials and the foreground flag set in initialize are cleared before the
     * device is disconnected. Both listeners are detached before Dra2JniLib.draExit, so no
     * callback reaches this activity once the native side shuts down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null) {
            device.tempId = null;
            device.tempPw = null;
            device.hasForegroundFlag = false;
            draUtil.disconnectDevice(device);
        }
        if (networkState != null) networkState.clear(this);
        if (calendar != null) calendar.release(this);
        draUtil.resetOnDraListener(draUtilListener);
        Dra2JniLib.resetStreamListener(draListener);
        draListener = null;
        Dra2JniLib.draExit();
    }

    /**
     * Back is always consumed here. While a calendar, the overflow overlay or PTZ mode is open,
     * back closes that instead of leaving; otherwise the activity finishes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBlockBackKey()) backKeyPressed();
            else finish();
            return true;

        } else return super.onKeyUp(keyCode, event);
    }

    /**
     * Closes only the first open item, in a fixed order: calendar, then overflow overlay, then PTZ
     * mode, then recording; one press never closes two items.
     */
    private void backKeyPressed() {
        if (calendar != null) {
            calendar.release(this);

        } else if (overlayButton.getVisibility() == View.VISIBLE){
            overlayButton.hide();

        } else if (renderView.isPTZmode()) {
            setPtzControl(false);

        } else if (recordPath != null) {
            stopRecording();
        }
    }

    private boolean isBlockBackKey() {
        return calendar != null
                || overlayButton.getVisibility() == View.VISIBLE
                || renderView.isPTZmode();
    }

    /**
     * Handles the storage-access grant requested from showSafRationale. On success it resumes
     * whichever action asked for it, chosen by isRequestRecord: either recording, or a capture of
     * the frames visible now queued as TASK_CAPTURE for workerProcess. A denial shows a toast and
     * drops the action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FileHandler.REQUEST_SAF_PRIMARY) {
            Context context = getBaseContext();
            if (context == null) return;

            if (GlobalVariables.fileHandler(context).parseResult(context, requestCode, resultCode, intent)) {
                if (isRequestRecord) startRecording();
                else {
                    captureText.setText(Localization.string("l10n_save_capture_file"));
                    captureProgress.setVisibility(View.VISIBLE);
                    startWorkerTaskWithArgs(TASK_CAPTURE, 0, 0, renderView.getVisibleChannels());
                }

            } else {
                CommonUtils.centerToast(context, Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
                Log.w(TAG, "Write external storage permission denied");
            }
        }
    }

    /**
     * Same resume logic as onActivityResult, for the runtime-permission path used below API 29. A
     * granted audio permission is what actually turns talk mode on, since tryToTalk only requests
     * it.
     */
    @Override
    public void permissionResult(String permission, boolean isGranted) {
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
            if (isGranted) {
                if (isRequestRecord) startRecording();
                else {
                    captureText.setText(Localization.string("l10n_save_capture_file"));
                    captureProgress.setVisibility(View.VISIBLE);
                    startWorkerTaskWithArgs(TASK_CAPTURE, 0, 0, renderView.getVisibleChannels());
                }
            } else Log.w(TAG, "Write external storage permission denied");
        }

        if ("android.permission.RECORD_AUDIO".equals(permission)) {
            if (isGranted) setTalkMode(true);
            else Log.w(TAG, "Record audio permission denied");
        }
    }

    /**
     * Runs each main-handler message and does nothing after the activity is destroyed, because
     * most cases touch views. The device is read when the message is handled, so a case acts on
     * whichever device is current then, not the one current when it was posted.
     */
    @Override
    protected void mainProcess(Message message) {
        if (isDestroyed()) return;

        final DeviceInfo device = GlobalVariables.currentDevice();
        switch (message.what) {
            case 54784:
                // Network connection changed broadcast
                networkChanged(NetworkState.networkState);
                break;

            case TASK_CAPTURE:
                captureTaskMain(message);
                break;

            case TASK_RECORDING:
                recordingTaskMain(message);
                break;

            // EVENT_INITIALIZE arrives 200 ms after initialize. isInitialized is set even when
            // there is no device, which lets later network changes and onResume try to connect.
            case EVENT_INITIALIZE:
                if (device == null) {
                    if (DebugUtils.isDebugMode) Log.e(TAG, "No selected device");
                    if (warnDialog != null) warnDialog.dismiss();
                    warnDialog = showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_no_device"));
                } else {
                    if (DebugUtils.isDebugMode) Log.v(TAG, "Show current DVR live");
                    reconnectCount = 0;
                    checkNetworkAndConnection(device, timestamp == null, timestamp != null);
                }
                isInitialized = true;
                break;

            case EVENT_AUTO_PARTIAL_HIDE:
                if (!pinCheckbox.isSelected()) showOverlayMenu(false);
                break;

            case EVENT_AUTO_FULL_HIDE:
                setOverlayMenuVisibility(false);
                break;

            case EVENT_TOAST_HIDE:
                showToastText(null);
                break;

            case EVENT_UPDATE_TIMELINE:
                draUtil.loadSearchData(device);
                break;

            case EVENT_DRAW_TIMELINE:
                timelineView.invalidate();
                break;

            case EVENT_RETRY_CONNECT:
                checkNetworkAndConnection(device, timestamp == null, timestamp != null);
                break;

            // Each automatic retry spends one of the reconnectCount attempts granted in
            // onConnected; the failure and disconnect callbacks post this only while the count is
            // positive.
            case EVENT_AUTO_RECONNECT:
                reconnectCount--;
                checkNetworkAndConnection(device, timestamp == null, timestamp != null);
                break;

            case EVENT_CALENDAR:
                showCalendar();
                break;

            // Deferred from onPause, or sent by DraListener for a device that is no longer shown.
            // The device travels in message.obj, and the disconnect is skipped when one is already
            // reserved for it.
            case EVENT_DISCONNECT:
                try {
                    DeviceInfo deviceInfo = (DeviceInfo) message.obj;
                    if (deviceInfo != null && !deviceInfo.isDisconnectionReserved()) {
                        draUtil.disconnectDevice(deviceInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Worker-side half of the two file tasks. Each reports back under the same message code, which
     * mainProcess routes to the matching Main method.
     */
    @Override
    protected void workerProcess(Message message) {
        switch (message.what) {
            case TASK_CAPTURE:
                captureTaskWorker(message);
                break;

            case TASK_RECORDING:
                recordingTaskWorker();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        relocateLayout();
    }

    /**
     * Landscape swaps the title bar for the upper overlay bar and hides the system indicator;
     * portrait does the reverse. In portrait upperLayer is INVISIBLE, so it keeps its layout
     * space. The overflow overlay is closed, and the control layer is forced visible so the
     * buttons match the new orientation.
     */
    private void relocateLayout() {

        final Resources resources = getResources();
        final Configuration configuration = resources.getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleLayer.setVisibility(View.GONE);
            upperLayer.setVisibility(View.VISIBLE);

            CompatibleUtils.setIndicatorVisibility(this, false);
        } else {
            titleLayer.setVisibility(View.VISIBLE);
            upperLayer.setVisibility(View.INVISIBLE);

            CompatibleUtils.setIndicatorVisibility(this, true);
        }
        overlayButton.hide();

        // Refresh button focus (when device orientation changed)
        setOverlayMenuVisibility(true);
    }

    /**
     * Ignored until EVENT_INITIALIZE has run. Status 54799 shows the disconnect overlay and drops
     * the device. Any other status hides the overlay and retries after CONNECT_INTERVAL (1 s)
     * through EVENT_RETRY_CONNECT, which reconnects whichever mode timestamp selects.
     */
    public void networkChanged(int networkStatus) {
        if (!isInitialized) return;

        DeviceInfo mDevice = GlobalVariables.currentDevice();
        if (networkStatus == 54799) {
            showDisconnectMessage();
            draUtil.disconnectDevice(mDevice);
        } else {
            hideConnectMessages();
            Message message = Message.obtain();
            message.what = EVENT_RETRY_CONNECT;
            message.obj = mDevice;
            mainHandler.sendMessageDelayed(message, CONNECT_INTERVAL);
        }
    }

    /**
     * Views are built before hasNoDeviceBundle because that method hides the timeline and may
     * change the current device and timestamp. The connection starts from EVENT_INITIALIZE 200 ms
     * later, after draUtil and its listener are attached below on the same thread. That order
     * means the connection callbacks already have a listener.
     */
    private void initialize() {
        initRenderer();
        initTimeline();
        initDivideButton();
        initControlButton();
        initMessages();
        initPlaybackControl();
        initOverlayButtons();
        initSelector();
        localization();
        updateOverlayButtons();
        resetAutoHideEvent();

        if (hasNoDeviceBundle()) {
            timelineLayer.setVisibility(View.GONE);
            timelineView.setVisibility(View.GONE);
            showOverlayMenu(isOverlayVisible);
        }

        mainHandler.sendEmptyMessageDelayed(EVENT_INITIALIZE, 200);
        draUtilListener = new DraUtilListener();
        draUtil = DraUtil.getInstance(getBaseContext());
        draUtil.setOnDraListener(draUtilListener);
        // The shown device is kept from the background jobs, which would disconnect it when done.
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null) device.hasForegroundFlag = true;
        // The stream listener receives decoded-frame notices; onDestroy detaches it before
        // draExit.
        draListener = new DraListener();
        Dra2JniLib.setStreamListener(draListener);
    }

    /**
     * The device name replaces the generic player title in both the portrait title bar and the
     * landscape upper bar.
     */
    private void localization() {
        // Localization
        TextView control_text = findViewById(R.id.control_text);
        TextView title_text = findViewById(R.id.title_text);
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            control_text.setText(Localization.string("l10n_contents_title_player"));
            title_text.setText(Localization.string("l10n_contents_title_player"));
        } else {
            control_text.setText(device.name);
            title_text.setText(device.name);
        }
        ((Button) findViewById(R.id.reconnect_button)).setText(Localization.string("l10n_reconnect"));
    }

    /**
     * Viewer settings come from preferences, with scale type 3 and POS size 70 as defaults. The
     * view always starts in the classic grid module, and onConnected later swaps modules to match
     * the device's saved layout.
     */
    private void initRenderer() {
        final Context context = getBaseContext();
        if (context == null) return;

        SharedPreferences preference = Preference.getPreference(context);
        int scale = preference.getInt("viewerScaleType", 3);
        int bgColor = preference.getInt("viewerBackgroundColor", OEMSetting.DEFAULT_BACKGROUND_COLOR);
        int osdColor = preference.getInt("viewerOsdColor", OEMSetting.DEFAULT_OSD_COLOR);
        int posColor = preference.getInt("viewerPosColor", OEMSetting.DEFAULT_OSD_COLOR);
        int osdPosSize = preference.getInt("viewerPosSize", 70);
        boolean isOsdLetterBox = preference.getBoolean("viewerOsdLetterBox", false);

        final RenderModule module = new RenderModuleClassic();
        module.setOsdLetterBox(isOsdLetterBox);

        renderView = findViewById(R.id.renderview);
        renderView.setRenderModule(module);
        renderView.setScaleType(scale);
        renderView.setBackgroundColor(bgColor);
        renderView.setOsdColor(osdColor);
        renderView.setPosColor(posColor);
        renderView.setPosSize(osdPosSize);
        renderView.setOnRenderListener(new OnRenderListener(this) {
            @Override
            public void onClicked(int x, int y, final int channel) {

                DeviceInfo device = GlobalVariables.currentDevice();
                final int deviceAudioChannel = device != null ? device.audioChannel: -1;
                if (channel > - 1 && deviceAudioChannel > -1 && deviceAudioChannel != channel) {
                    draUtil.setAudioChannel(device, channel);
                }
                loadPtzSpeed(channel);
                if (pinCheckbox.isChecked()) {
                    setOverlayMenuVisibility(true);
                } else {
                    showOverlayMenu(true);
                }
            }

            @Override
            public void onDoubleClicked(int x, int y, int channel) {
                if (DebugUtils.isDebugMode) Log.v(TAG, "Double clicked, change view: " + channel);
                autoFocusChannel = -1;
                if (renderView.isHighResMode()) {
                    setHighResViewer(-1); // return to previous style
                } else {
                    // change to high resolution channel
                    setHighResViewer(channel);
                }
                updateStream();
            }

            @Override
            public void onLongClicked(int x, int y, int channel) {
                showOverlayMenu(!isOverlayVisible);
            }


            @Override
            public void onFling(boolean isNext) {
                if (recordPath != null) stopRecording();
                if (renderView == null) {
                    Log.e(TAG, "Fling, no renderView: ASSERT!");
                    return;
                }
                if (renderView.isHighResMode()) {
                    // Wraps at both ends. With 4 channels, next from index 3 gives 4, which wraps
                    // to 0, and previous from 0 gives -1, which wraps to 3. An empty slot at the
                    // new sorted index cancels the move.
                    int index = renderView.selectedIndex + (isNext ? 1 : -1);
                    if (index < 0) index = renderView.getChannelCount() -1;
                    else if (index >= renderView.getChannelCount()) index = 0;

                    if (renderView.videoBySortedIndex(index) == null) return;
                    renderView.selectedIndex = index;

                    DeviceInfo device = GlobalVariables.currentDevice();
                    int deviceAudioChannel = device != null ? device.audioChannel: -1;
                    int selectedChannel = renderView.selectedChannel();
                    if (selectedChannel > - 1 && deviceAudioChannel > -1
                            && deviceAudioChannel != selectedChannel) {
                        draUtil.setAudioChannel(device, selectedChannel);
                    }
                    loadPtzSpeed(selectedChannel);
                    setHighResViewer(selectedChannel);
                    updateStream();

                    if (DebugUtils.isDebugMode) Log.v(TAG, "Fling, change channel");
                }
            }

            // A recording is stopped only if the new page shares no channel with the one being
            // recorded. Old mask 0b0011 and new mask 0b1100 give 0 and stop it, while 0b0011 and
            // 0b0110 keep it. The new visible mask is sent to the device and stored on the
            // timeline, which is then redrawn.
            public void onPageChanged(int visibleChannel) {
                if (recordPath != null) {
                    if ((timelineView.visibleChannel & visibleChannel) == 0) stopRecording();
                }

                final DeviceInfo device = GlobalVariables.currentDevice();
                final int deviceAudioChannel = device != null ? device.audioChannel : -1;
                final int selectedChannel = renderView.selectedChannel();

                if (selectedChannel > - 1 && deviceAudioChannel > -1
                        && deviceAudioChannel != selectedChannel) {
                    draUtil.setAudioChannel(device, selectedChannel);
                }

                draUtil.setVisibleChannel(device, 0, visibleChannel);
                timelineView.visibleChannel = visibleChannel;
                startMainTask(EVENT_DRAW_TIMELINE);
            }

            public void onHighResRequested() {
                setHighResViewer(renderView.selectedChannel());
                updateStream();
            }

            // Leaving high-resolution from the renderer returns to a 2-column classic grid.
            public void onLowResRequested() {
                setClassicViewer(2);
                updateStream();
            }

            public void onSortChanged(byte[] sort) {
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null) return;
                renderView.getSort(device);
            }

            // Stores the layout in device.divideType, with the sign telling the module. 1 means
            // high-resolution, a positive count above 1 means a classic grid, and a negated column
            // count means scroll, so scroll with 3 columns is saved as -3. onConnected decodes the
            // value the same way to restore the layout.
            public void onColumnCountChanged(int column) {
                updateDivideButtons();

                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null) return;

                RenderModule module = renderView.getRenderModule();
                if (module instanceof RenderModuleScroll) column = -column;
                if (module instanceof RenderModuleHighRes) column = 1;
                if (column == device.divideType) return;

                device.divideType = column;
            }

            // Maps each of the eight directions to the matching DraUtil command at the user-chosen
            // ptzSpeed field. Any other type, including release, sends PTZ_STOP with speed 0.
            public void onPanTilt(int type, float speed, int channel) {
                DeviceInfo device = GlobalVariables.currentDevice();
                switch (type) {
                    case RenderPTZController.PTZ_UP: draUtil.ptzControl(device, channel,DraUtil.PTZ_TILT_UP, ptzSpeed); break;
                    case RenderPTZController.PTZ_DOWN: draUtil.ptzControl(device, channel,DraUtil.PTZ_TILT_DOWN, ptzSpeed); break;
                    case RenderPTZController.PTZ_LEFT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PAN_LEFT, ptzSpeed); break;
                    case RenderPTZController.PTZ_UP_LEFT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PANTILT_UPLEFT, ptzSpeed); break;
                    case RenderPTZController.PTZ_DOWN_LEFT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PANTILT_DOWNLEFT, ptzSpeed); break;
                    case RenderPTZController.PTZ_RIGHT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PAN_RIGHT, ptzSpeed); break;
                    case RenderPTZController.PTZ_UP_RIGHT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PANTILT_UPRIGHT, ptzSpeed); break;
                    case RenderPTZController.PTZ_DOWN_RIGHT: draUtil.ptzControl(device, channel,DraUtil.PTZ_PANTILT_DOWNRIGHT, ptzSpeed); break;
                    default: draUtil.ptzControl(device, channel,DraUtil.PTZ_STOP, 0); break;
                }
            }

            // Zoom runs at a fixed speed of 1, whatever ptzSpeed is.
            public void onZoomInOut(int type, int channel) {
                DeviceInfo device = GlobalVariables.currentDevice();
                switch (type) {
                    case RenderPTZController.PTZ_ZOOM_IN: draUtil.ptzControl(device, channel,DraUtil.PTZ_ZOOM_IN, 1); break;
                    case RenderPTZController.PTZ_ZOOM_OUT: draUtil.ptzControl(device, channel,DraUtil.PTZ_ZOOM_OUT, 1); break;
                    default: draUtil.ptzControl(device, channel,DraUtil.PTZ_STOP, 0); break;
                }
            }

            public void onPtzStopped(int channel) {
                DeviceInfo device = GlobalVariables.currentDevice();
                draUtil.ptzControl(device, channel, DraUtil.PTZ_STOP, 0);
            }

        });

        final RenderPTZController ptzModule = new RenderPTZController();
        ptzModule.prepare(context);

        renderView.setPtzModule(ptzModule);
        renderView.fakeRenderYUVs = GlobalVariables.getFakeImages();
        // Fires on every layout pass but acts only when the control layer's size changes, caching
        // the last width and height in w and h. The slide boundary is the control height minus the
        // handle height, which is how far the layer travels to leave just the handle on screen.
        renderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int w = 0, h = 0;
            boolean firstPin = true;

            @Override
            public void onGlobalLayout() {
                if (w != controlLayer.getWidth() || h != controlLayer.getHeight()) {
                    if (slideListener != null) {
                        slideListener.setTranslateBoundary(
                                controlLayer.getHeight() - handleLayer.getHeight());
                    }
                    w = controlLayer.getWidth();
                    h = controlLayer.getHeight();
                    renderView.requestRender();

                    // Runs once, after the first real size is known. A pinned menu saved as closed
                    // is collapsed here, because collapsing needs the measured heights.
                    if (firstPin) {
                        firstPin = false;

                        final Context context = getBaseContext();
                        if (context == null) return;

                        SharedPreferences pref = Preference.getPreference(context);
                        final boolean pin = pref.getBoolean("playControlPin", false);
                        final boolean open = pref.getBoolean("playControlOpen", true);
                        if (pin && !open && isOverlayVisible) showOverlayMenu(false);
                    }
                }
            }
        });
    }

    /**
     * Restores the saved open and pin states. Changing the pin is saved and restarts the hide
     * timers, since resetAutoHideEvent picks different timers for pinned and unpinned menus.
     */
    private void initSelector() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        final boolean pin = pref.getBoolean("playControlPin", false);
        final boolean open = pref.getBoolean("playControlOpen", true);

        toggleButton = findViewById(R.id.menu_raise_down_btn);
        toggleButton.setSelected(open);
        toggleButton.setOnClickListener(v -> showOverlayMenu(!isOverlayVisible));

        pinCheckbox = findViewById(R.id.menu_lock_checkbox);
        pinCheckbox.setChecked(pin);
        pinCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("playControlPin", isChecked).apply();
            resetAutoHideEvent();
        });

        upperLayer = findViewById(R.id.upper_control_layer);
        controlLayer = findViewById(R.id.bottom_control_layer);
        // Repositions and re-applies the overlay whenever the control layer's height changes,
        // because both translations are computed from measured heights.
        controlLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int height = 0;
            @Override
            public void onGlobalLayout() {
                if (height != controlLayer.getHeight()) {
                    height = controlLayer.getHeight();
                    relocateOverlayMenu();
                    showOverlayMenu(isOverlayVisible);
                }
            }
        });

        // Lets the user drag controlLayer vertically. A tap outside the handle only restarts the
        // auto-hide timer, and starting a drag redraws the timeline.
        slideListener = new SlideTouchListener(this);
        slideListener.setSlideDirection(true);
        slideListener.setSlideTarget(controlLayer);
        slideListener.setOnSlideListener(new SlideTouchListener.OnSlideListener(){
            public void onClicked(boolean isHandleClicked) {
                if (!isHandleClicked) resetAutoHideEvent();
            }
            public void onStarted() {
                timelineView.invalidate();
            }
        });
        handleLayer = findViewById(R.id.bottom_menu_handle_layer);
    }

    /**
     * Builds the shared click listeners for the row of layout, alarm and audio back channel
     * buttons; each button carries its value in its tag. The scroll-change listener needs API 23,
     * hence the SDK check.
     */
    private void initDivideButton() {
        divideScroll = findViewById(R.id.divide_scroll_view);
        if (Build.VERSION.SDK_INT > 22) {
            divideScroll.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    resetAutoHideEvent());
        }

        // Upper
        divideLayer = findViewById(R.id.divide_button_layer);
        ptzFuncLayer = findViewById(R.id.ptz_function_layer);

        upperFuncLine = findViewById(R.id.upper_function_split_line);
        upperFuncLayer = findViewById(R.id.upper_function_layer);
        playCtrlLayer = findViewById(R.id.play_control_layer);

        // For divide
        classicListener = v -> {
            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || (!mDevice.liveConnected && !mDevice.playConnected)) {
                Log.v(TAG, "Device not connected");
                return;
            }
            int column = (int) v.getTag();
            resetAutoHideEvent();

            if (renderView.isPTZmode()) return;
            if (recordPath != null) stopRecording();

            RenderModule mModule = renderView.getRenderModule();
            if (mModule != null) {
                int currentVisibleColumn = mModule.getColumnCount();
                boolean isHighResMode = mModule instanceof RenderModuleHighRes;
                if (column == 1) setHighResViewer(renderView.selectedChannel());
                else setClassicViewer(column);
                updateStream();
            }
        };


        // Create default scroll view
        scrollListener = v -> {
            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || (!mDevice.liveConnected && !mDevice.playConnected)) {
                Log.v(TAG, "Device not connected");
                return;
            }
            int column = (int) v.getTag();
            resetAutoHideEvent();

            if (renderView.isPTZmode()) return;
            RenderModule mModule = renderView.getRenderModule();
            if (mModule != null) {
                int currentVisibleColumn = mModule.getColumnCount();
                boolean isHighResMode = mModule instanceof RenderModuleHighRes;
                if (isHighResMode) currentVisibleColumn = 1;
                if (currentVisibleColumn != column) {
                    setScrollViewer(column);
                    updateStream();
                }
            }
        };

        // Alarm out
        alarmListener = v -> {
            int alarmChannel = (int) v.getTag();
            resetAutoHideEvent();

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || !currentDevice.liveConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            alarmChannel = 1 << alarmChannel;
            boolean isAlarmOut = (currentDevice.alarmFlag & alarmChannel) == 0;
            draUtil.setAlarm(currentDevice, alarmChannel, isAlarmOut);

            if (isAlarmOut) currentDevice.alarmFlag |= alarmChannel;
            else currentDevice.alarmFlag ^= alarmChannel;
            updateAlarmButtons(isAlarmSelector);
        };

        // Set audio back channel
        abcListener = v -> {
            int backChannel = (int) v.getTag();
            resetAutoHideEvent();

            long timeAfterTouch = System.currentTimeMillis() - lastAbcSelected;
            if (timeAfterTouch + 100 > BACK_CHANNEL_SELECT_INTERVAL) {
                DeviceInfo currentDevice = GlobalVariables.currentDevice();
                if (currentDevice == null || !currentDevice.liveConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }

                lastAbcSelected = System.currentTimeMillis();
                updateAudioBackChannelButtons(isABCSelector);
                mainHandler.sendEmptyMessageDelayed(EVENT_BACK_CHANNEL_SELECTABLE, BACK_CHANNEL_SELECT_INTERVAL);

                if (currentDevice.currentAudioBackChannel != backChannel) {
                    draUtil.setAudioBackChannel(currentDevice, backChannel);
                } else {
                    draUtil.removeAudioBackChannel(currentDevice, backChannel);
                }
            } else {
                Log.v(TAG, "Audio back channel select protected");
            }
        };

        updateDivideButtons();
    }

    /**
     * Inflates one reusable toolbar button per function and tags it with its MENU_ID, so a single
     * listener can route every click into controlFunction. updateControlButtons later chooses
     * which of these instances to show and in what order.
     */
    private void initControlButton() {
        final View.OnClickListener listener = v -> {
            Integer id = (Integer) v.getTag();
            if (id != null) controlFunction(id);
        };

        HorizontalScrollView buttonScrollView = findViewById(R.id.scroll_view);
        if (Build.VERSION.SDK_INT > 22) {
            buttonScrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    resetAutoHideEvent());
        }
        upperText = findViewById(R.id.control_text);

        functionLayer = findViewById(R.id.function_layer);
        buttonLayer = findViewById(R.id.control_button_layer);
        // Returning false lets the buttons inside still receive the touch; this listener only
        // restarts the hide timer.
        buttonLayer.setOnTouchListener((v, event) -> {
            resetAutoHideEvent();
            return false;
        });

        ptzButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_ptz, 0, 0);
        ptzButton.setText(Localization.string("l10n_ptz_control"));
        ptzButton.setOnClickListener(listener);
        ptzButton.setTag(MENU_ID_PTZ);

        captureButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_capture, 0, 0);
        captureButton.setText(Localization.string("l10n_capture"));
        captureButton.setOnClickListener(listener);
        captureButton.setTag(MENU_ID_CAPTURE);

        recordButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_record, 0, 0);
        recordButton.setText(Localization.string("l10n_record"));
        recordButton.setOnClickListener(listener);
        recordButton.setTag(MENU_ID_RECORD);

        alarmButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_alert, 0, 0);
        alarmButton.setText(Localization.string("l10n_alarm"));
        alarmButton.setOnClickListener(listener);
        alarmButton.setTag(MENU_ID_ALERT);

        talkButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_talk, 0, 0);
        talkButton.setText(Localization.string("l10n_talk"));
        talkButton.setOnClickListener(listener);
        talkButton.setTag(MENU_ID_TALK);

        speakerButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_speaker, 0, 0);
        speakerButton.setText(Localization.string("l10n_speaker"));
        speakerButton.setOnClickListener(listener);
        speakerButton.setTag(MENU_ID_SPEAKER);

        panicButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        panicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_panic, 0, 0);
        panicButton.setText(Localization.string("l10n_panic"));
        panicButton.setOnClickListener(listener);
        panicButton.setTag(MENU_ID_PANIC);

        iFrameButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        iFrameButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_iframe, 0, 0);
        iFrameButton.setText(Localization.string("l10n_iframe"));
        iFrameButton.setOnClickListener(listener);
        iFrameButton.setTag(MENU_ID_IFRAME);

        viewTypeButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        viewTypeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_scale, 0, 0);
        viewTypeButton.setText(Localization.string("l10n_stretch"));
        viewTypeButton.setOnClickListener(listener);
        viewTypeButton.setTag(MENU_ID_VIEW_TYPE);

        posButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_pos, 0, 0);
        posButton.setText(Localization.string("l10n_pos"));
        posButton.setOnClickListener(listener);
        posButton.setTag(MENU_ID_POS);

        osdButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_osd, 0, 0);
        osdButton.setText(Localization.string("l10n_osd"));
        // Cycles through three states. With OSD off, a tap turns it on. With OSD on and an offset
        // rate of 0, a tap turns letterbox on and keeps OSD. With OSD on otherwise, a tap turns
        // letterbox off and OSD off. The letterbox choice is saved so initRenderer restores it.
        osdButton.setOnClickListener(view -> {

            final Context context = getBaseContext();
            if (context == null) return;

            SharedPreferences p = Preference.getPreference(context);
            RenderModule m = renderView.getRenderModule();
            if (renderView.isDrawOSD) {
                if (m != null && m.getOsdOffsetRate() == 0.0f) {
                    m.setOsdLetterBox(true);
                    m.prepareRender(true, false);
                    p.edit().putBoolean("viewerOsdLetterBox", true).apply();
                } else if (m != null){
                    m.setOsdLetterBox(false);
                    m.prepareRender(true, false);
                    renderView.isDrawOSD = false;
                    p.edit().putBoolean("viewerOsdLetterBox", false).apply();
                }
            } else renderView.isDrawOSD = true;

            renderView.requestRender();
            osdButton.setSelected(renderView.isDrawOSD);
            overlayButton.selectUpperButton(MENU_ID_OSD, renderView.isDrawOSD);
            resetAutoHideEvent();
        });

        calendarButton = findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(listener);
        calendarButton.setTag(MENU_ID_CALENDAR);


        // One listener serves both live/playback buttons, and timestamp decides the direction.
        // Recording, speaker, talk and the current stream are stopped first so nothing from the
        // old mode keeps running.
        final View.OnClickListener switchListener = v -> {

            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null) Log.v(TAG, "No device info");
            else if (!checkNetworkForConnection()) Log.v(TAG, "No network connection");
            else {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, (timestamp == null? "Play" : "Live") + " button activated");

                if (recordPath != null) stopRecording();
                setSpeaker(-1);
                setTalkMode(false);
                draUtil.stopStream(device);
                reconnectCount = 0;
                if (timestamp == null) {
                    // Go to playback
                    if (!device.playConnected) {
                        // Without a playback connection, isPlaybackFlag makes onConnected open the
                        // calendar instead of starting a stream.
                        isPlaybackFlag = true;
                        checkNetworkAndConnection(device, false, true);
                    } else showCalendar();

                } else {
                    // Change to current live
                    // 1. check date changed
                    // 2. check stream was not connected
                    if (!isToday()) changePlaybackDate();
                    // Clearing timestamp is what makes the connect call and startPlayByTimestamp
                    // choose live; changePlaybackDate above runs while timestamp still holds the
                    // playback date.
                    timestamp = null;
                    if (!device.liveConnected)
                        checkNetworkAndConnection(device, true, false);
                    else startPlayByTimestamp();
                }
            }
        };

        ImageButton backButton = findViewById(R.id.title_left_btn);
        backButton.setOnClickListener(view -> finish());
        titleLayer = findViewById(R.id.title_bar);

        upperLiveButton = findViewById(R.id.control_live_btn);
        upperLiveButton.setOnClickListener(switchListener);
        liveButton = findViewById(R.id.live_btn);
        liveButton.setOnClickListener(switchListener);

        // These PTZ buttons appear only in PTZ mode, when controlButtonList replaces the normal
        // option list with PTZ commands.
        ptzZoomButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzZoomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_zoom, 0, 0);
        ptzZoomButton.setText(Localization.string("l10n_ptz_zoom"));
        ptzZoomButton.setOnClickListener(listener);
        ptzZoomButton.setTag(MENU_ID_PTZ_ZOOM);

        ptzFocusButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzFocusButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_focus, 0, 0);
        ptzFocusButton.setText(Localization.string("l10n_ptz_focus"));
        ptzFocusButton.setOnClickListener(listener);
        ptzFocusButton.setTag(MENU_ID_PTZ_FOCUS);

        ptzIrisButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzIrisButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_iris, 0, 0);
        ptzIrisButton.setText(Localization.string("l10n_ptz_iris"));
        ptzIrisButton.setOnClickListener(listener);
        ptzIrisButton.setTag(MENU_ID_PTZ_IRIS);

        ptzSpeedButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzSpeedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_speed, 0, 0);
        ptzSpeedButton.setText(Localization.string("l10n_ptz_speed"));
        ptzSpeedButton.setOnClickListener(listener);
        ptzSpeedButton.setTag(MENU_ID_PTZ_SPEED);

        ptzPresetButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzPresetButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_preset, 0, 0);
        ptzPresetButton.setText(Localization.string("l10n_ptz_preset"));
        ptzPresetButton.setOnClickListener(listener);
        ptzPresetButton.setTag(MENU_ID_PTZ_PRESET);

        ptzOnePushButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzOnePushButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_onepush, 0, 0);
        ptzOnePushButton.setText(Localization.string("l10n_ptz_one_push"));
        ptzOnePushButton.setOnClickListener(listener);
        ptzOnePushButton.setTag(MENU_ID_PTZ_ONE_PUSH);

        ptzMenuButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_menu, 0, 0);
        ptzMenuButton.setText(Localization.string("l10n_ptz_menu"));
        ptzMenuButton.setOnClickListener(listener);
        ptzMenuButton.setTag(MENU_ID_PTZ_MENU);

        ptzReturnButton = (Button) View.inflate(getBaseContext(), R.layout.item_control_button, null);
        ptzReturnButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_return, 0, 0);
        ptzReturnButton.setText(Localization.string("l10n_ptz_return"));
        ptzReturnButton.setOnClickListener(listener);
        ptzReturnButton.setTag(MENU_ID_PTZ_RETURN);
    }

    private void initMessages() {
        // Disconnect message
        disconnectMessage = findViewById(R.id.disconnect_message_layer);
        ((TextView) disconnectMessage.findViewById(R.id.disconnect_message_text)).setText(Localization.string("l10n_device_disconnected"));
        ((Button) disconnectMessage.findViewById(R.id.reconnect_button)).setOnClickListener(view -> {
            // A manual reconnect grants no automatic retries: reconnectCount is zeroed, and only a
            // later onConnected raises it again.
            reconnectCount = 0;
            hideConnectMessages();
            DeviceInfo device = GlobalVariables.currentDevice();
            checkNetworkAndConnection(device, timestamp == null, timestamp != null);
        });

        // Progresses
        connectionProgress = findViewById(R.id.connection_progress_layer);
        ((TextView) connectionProgress.findViewById(R.id.progress_message)).setText(Localization.string("l10n_connect_to_device"));

        recordingProgress = findViewById(R.id.recording_progress_layer);
        recordingText = recordingProgress.findViewById(R.id.progress_rec_message);
        recordingText.setText(Localization.string("l10n_save_record_file"));

        captureProgress = findViewById(R.id.capture_progress_layer);
        captureText = captureProgress.findViewById(R.id.progress_capture_message);
        captureText.setText(Localization.string("l10n_save_capture_file"));
    }

    /**
     * Each speed button needs a playback connection. It sends the new rate to the device, flashes
     * it as text such as -4x, and updates which speed button is selected.
     */
    private void initPlaybackControl() {
        playFR = findViewById(R.id.fast_rewind_btn);
        playFR.setOnClickListener(v -> {
            resetAutoHideEvent();

            // Reverse speeds are refused while recording; startRecording likewise switches reverse
            // playback back to 1x.
            if (recordPath != null) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }

            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || !mDevice.playConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            // Any rate above -2 jumps to -2, then each tap doubles down to -32 and stays there: 1,
            // -2, -4, -8, -16, -32, -32.
            playrate = (playrate > -2) ? -2 : (playrate > -32) ? playrate * 2 : playrate;
            String playrateText = String.format(Locale.getDefault(), "%.0fx", playrate);
            showToastText(playrateText);
            draUtil.setPlayRate(mDevice, playrate);
            updatePlayControlButton();
        });

        playREW = findViewById(R.id.rewind_btn);
        playREW.setOnClickListener(v -> {
            resetAutoHideEvent();

            if (recordPath != null) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }

            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || !mDevice.playConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            playrate = -1;
            String playrateText = String.format(Locale.getDefault(), "%.0fx", playrate);
            showToastText(playrateText);
            draUtil.setPlayRate(mDevice, playrate);
            updatePlayControlButton();
        });

        playPAUSE = findViewById(R.id.pause_btn);
        playPAUSE.setOnClickListener(v -> {
            resetAutoHideEvent();

            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || !mDevice.playConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            playrate = 0;
            showToastText("❚❚");
            draUtil.setPlayRate(mDevice, playrate);
            updatePlayControlButton();
        });

        playPLAY = findViewById(R.id.play_btn);
        playPLAY.setOnClickListener(v -> {
            resetAutoHideEvent();

            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || !mDevice.playConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            playrate = 1;
            String playrateText = String.format(Locale.getDefault(), "%.0fx", playrate);
            showToastText(playrateText);
            draUtil.setPlayRate(mDevice, playrate);
            updatePlayControlButton();
        });

        playFF = findViewById(R.id.fast_forward_btn);
        playFF.setOnClickListener(v -> {
            resetAutoHideEvent();

            DeviceInfo mDevice = GlobalVariables.currentDevice();
            if (mDevice == null || !mDevice.playConnected) {
                Log.v(TAG, "Device not connected");
                return;
            }
            // Mirror of fast rewind: any rate below 2 jumps to 2, then each tap doubles up to a
            // cap of 32, so 1, 2, 4, 8, 16, 32, 32.
            playrate = (playrate < 2) ? 2 : (playrate < 32) ? playrate * 2 : playrate;
            String playrateText = String.format(Locale.getDefault(), "%.0fx", playrate);
            showToastText(playrateText);
            draUtil.setPlayRate(mDevice, playrate);
            updatePlayControlButton();
        });

        toastText = findViewById(R.id.toast_text);

        ptzLayer = findViewById(R.id.ptz_control_layer);
    }

    /**
     * The overflow overlay starts with seven playback options and drops each one whose ID is among
     * the first anchorIndex entries of the saved play-option order. If all seven are dropped the
     * more button is hidden; otherwise the remaining ones become the overlay's buttons.
     */
    private void initOverlayButtons() {
        final Context context = getBaseContext();
        if (context == null) return;

        SharedPreferences pref = Preference.getPreference(context);
        List<Integer> sort = SettingToolbarButton.getPlayOptionSortOrder(pref);
        int anchorIndex = SettingToolbarButton.getPlayOptionHideCount(pref);

        anchorButton = findViewById(R.id.more_btn);
        anchorButton.setOnClickListener(v -> {
            overlayButton.show();
            resetAutoHideEvent();
        });
        OverlayListener overlayListener = new OverlayListener();
        overlayButton = findViewById(R.id.overlay_button);
        overlayButton.setAnchor(anchorButton);
        overlayButton.setOnOverlayListener(overlayListener);
        overlayButton.setIndentOffsetDp(-100);

        final Button spkBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button osdBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button catBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button recBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button fraBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button sclBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        final Button posBtn = (Button) View.inflate(context, R.layout.item_overlay_button, null);

        spkBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_speaker, 0);
        osdBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_osd, 0);
        catBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_capture, 0);
        recBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_record, 0);
        fraBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_iframe, 0);
        sclBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_scale, 0);
        posBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_pos, 0);

        spkBtn.setText(Localization.string("l10n_speaker"));
        osdBtn.setText(Localization.string("l10n_osd"));
        catBtn.setText(Localization.string("l10n_capture"));
        recBtn.setText(Localization.string("l10n_record"));
        fraBtn.setText(Localization.string("l10n_iframe"));
        sclBtn.setText(Localization.string("l10n_stretch"));
        posBtn.setText(Localization.string("l10n_pos"));

        spkBtn.setTag(MENU_ID_SPEAKER);
        osdBtn.setTag(MENU_ID_OSD);
        catBtn.setTag(MENU_ID_CAPTURE);
        recBtn.setTag(MENU_ID_RECORD);
        fraBtn.setTag(MENU_ID_IFRAME);
        sclBtn.setTag(MENU_ID_VIEW_TYPE);
        posBtn.setTag(MENU_ID_POS);

        final List<Button> buttonList = new ArrayList<>();

        // Default list
        buttonList.add(posBtn);
        buttonList.add(sclBtn);
        buttonList.add(fraBtn);
        buttonList.add(recBtn);
        buttonList.add(catBtn);
        buttonList.add(osdBtn);
        buttonList.add(spkBtn);

        for (int i = 0; i < anchorIndex; i++) {
            switch (sort.get(i)) {
                case MENU_ID_SPEAKER: buttonList.remove(spkBtn); break;
                case MENU_ID_OSD: buttonList.remove(osdBtn); break;
                case MENU_ID_CAPTURE: buttonList.remove(catBtn); break;
                case MENU_ID_RECORD: buttonList.remove(recBtn); break;
                case MENU_ID_IFRAME: buttonList.remove(fraBtn); break;
                case MENU_ID_VIEW_TYPE: buttonList.remove(sclBtn); break;
                case MENU_ID_POS: buttonList.remove(posBtn); break;
            }
        }

        final Button[] buttons = buttonList.toArray(new Button[buttonList.size()]);
        if (buttonList.isEmpty()) anchorButton.setVisibility(View.GONE);
        else overlayButton.setUpperButtons(buttons);
    }

    /**
     * The timeline reports positions as seconds since midnight, and its callbacks act only when a
     * playback connection exists.
     */
    private void initTimeline() {
        timelineLayer = findViewById(R.id.timeline_control_layer);
        timelineView = findViewById(R.id.timeline_view);
        timelineView.setHandlingType(false);
        timelineView.setOnTimelineListener(new TimelineView.OnTimelineListener() {
            public void onCursorHandling(int time) { // Seconds
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                // Splits seconds into clock fields: 3725 gives h 1, m 2, s 5, shown as 01:02:05.
                int h = time / 3600;
                int m = (time - h * 3600) / 60;
                int s = (time - h * 3600 - m * 60);
                String labelText = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
                showToastText(labelText);
            }

            public void onCursorMoved(int time) { // Seconds
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                if (DebugUtils.isDebugMode) Log.v(TAG, "play stream " + time + " position");
                movePlaybackTimestamp(time);
            }

            public void onTouched(boolean isPressed) { // 터치 상태에 따라 버튼이 움직이는 것을 정지
                // Holding the timeline cancels both hide timers and hides the surrounding
                // controls; releasing shows them again and restarts the timer.
                if (isPressed) {
                    mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
                    mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
                    handleLayer.setVisibility(View.INVISIBLE);
                    upperFuncLine.setVisibility(View.INVISIBLE);
                    upperFuncLayer.setVisibility(View.INVISIBLE);
                    playCtrlLayer.setVisibility(View.INVISIBLE);
                } else {
                    resetAutoHideEvent();
                    handleLayer.setVisibility(View.VISIBLE);
                    upperFuncLine.setVisibility(View.VISIBLE);
                    upperFuncLayer.setVisibility(View.VISIBLE);
                    playCtrlLayer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTouchDenied(MotionEvent event) {
                // The refusal toast is shown only on a down event, so one touch gives a single
                // toast.
                if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_rec_not_support_search"), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Returns true only when the intent has no extras; every other path returns false, even after
     * finish() for an unknown device. An event bundle selects its device, focuses its channel and
     * starts playback at its time. Otherwise isPlayback defers to the calendar, and a missing
     * dateTime means live with the timeline hidden.
     */
    private boolean hasNoDeviceBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return true;
        boolean isPlayback = bundle.getBoolean("isPlayback");
        autoFocusChannel = bundle.getInt("selectedIndex", -1);
        timestamp = bundle.getIntArray("dateTime");
        EventInfo info = new EventInfo();

        if (info.fromBundle(bundle)) {
            DeviceInfo deviceInfo = GlobalVariables.getDeviceByDeviceID(info.deviceId);
            if (deviceInfo == null) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_device_not_found"), Toast.LENGTH_SHORT);
                finish();
                return false;
            } else {
                GlobalVariables.currentDevice(deviceInfo);
                autoFocusChannel = info.channel;
                if (info.time != null) {
                    // The event's time string is converted to milliseconds and split into the same
                    // six-field array that timestamp uses elsewhere, and the timeline starts at
                    // its hour, minute and second.
                    long timeInMillis = ConvertUtils.dateToMillis(false, info.time, ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS);
                    timestamp = ConvertUtils.millisToSplitDateTime(false, timeInMillis);
                    timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
                } else timestamp = null;
            }
        } else if (isPlayback) isPlaybackFlag = true;
        else if (timestamp == null) {
            timelineLayer.setVisibility(View.GONE);
            timelineView.setVisibility(View.GONE);
            showOverlayMenu(isOverlayVisible);
        }

        updateCalendar();
        return false;
    }

    /**
     * Single dispatcher for toolbar and overflow clicks, keyed by MENU_ID. It needs a live or
     * playback connection, and once connected it restarts the hide timer after any ID, including
     * unknown ones.
     */
    private void controlFunction(int which_control) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || (!device.liveConnected && !device.playConnected)) {
            Log.v(TAG, "Device not connected");
            return;
        }

        switch (which_control) {
            case MENU_ID_CALENDAR: // calendar
                showCalendar();
                break;

            case MENU_ID_PTZ: // PTZ
                setPtzControl(!renderView.isPTZmode());
                break;

            case MENU_ID_PTZ_MENU: // PTZ menu
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_MENU, 0);
                break;

            case MENU_ID_PTZ_RETURN: // PTZ return
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_ENTER, 0);
                break;

            case MENU_ID_SPEAKER: // speaker
                setSpeaker(renderView.selectedChannel());
                break;

            case MENU_ID_TALK: // talk
                if (!isTalkMode) tryToTalk();
                else setTalkMode(false);
                break;

            case MENU_ID_OSD: // OSD
                osdButton.performClick();
                break;

            case MENU_ID_CAPTURE: // capture
                tryToCapture();
                break;

            case MENU_ID_RECORD:
                if (recordPath != null) stopRecording();
                else tryToRecording();
                break;

            case MENU_ID_IFRAME:
                setIFrame(!device.isIFrameMode);
                break;

            case MENU_ID_ALERT:
                // With more than one alarm output, the button opens or closes the row of
                // per-output buttons. With one or none, it toggles output 1 directly, switching it
                // on when no alarm flag is set.
                if (device.alarmCount > 1) {
                    if (isAlarmSelector) updateDivideButtons();
                    else updateAlarmButtons(true);
                } else draUtil.setAlarm(device, 1, device.alarmFlag == 0);
                break;

            case MENU_ID_PANIC:
                setPanic(!device.isPanicRecord);
                break;

            case MENU_ID_POS:
                setVisiblePos(!renderView.isEnablePOS);
                break;

            // Restores the default channel order and writes it back into the device.
            case MENU_ID_RESET_SORT:
                renderView.resetSort();
                renderView.getSort(device);
                break;

            case MENU_ID_VIEW_TYPE:
                toggleViewType();
                break;

            case MENU_ID_PTZ_ZOOM:
            case MENU_ID_PTZ_FOCUS:
            case MENU_ID_PTZ_IRIS:
            case MENU_ID_PTZ_SPEED:
            case MENU_ID_PTZ_PRESET:
                updatePtzButtons(which_control);
                break;

            case MENU_ID_PTZ_ONE_PUSH:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_ONEPUSH, 1);
                break;

            case MENU_ID_AUDIO_BACK_CH: // Audio back channel
                updateAudioBackChannelButtons(!isABCSelector);
                break;
        }
        resetAutoHideEvent();
    }

    /**
     * NumberPicker has no public setter for the wheel colour, so its private mSelectorWheelPaint
     * field is read by reflection and recoloured together with the inner EditText. Any reflection
     * failure is caught and printed, leaving that picker in its default colours.
     */
    void numberPickerTextColor(NumberPicker npPhone, int color){
        int c = npPhone.getChildCount();
        for (int i=0; i<c; i++) {
            View v = npPhone.getChildAt(i);
            if (v instanceof EditText) {
                try {
                    Field selectorWheelPaintField = npPhone.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = ((Paint)selectorWheelPaintField.get(npPhone));
                    if (paint != null) {
                        paint.setColor(color);
                    }
                    ((EditText)v).setTextColor(color);
                    npPhone.invalidate();
                }
                catch(Exception e){ e.printStackTrace(); }
            }
        }
    }

    /**
     * Three pickers form a three-digit preset number that is shown counting from 1 and sent
     * counting from 0.
     */
    private void setPtzUiTypePreset() {
        final Context context = getBaseContext();
        if (context == null) return;

        final ViewGroup parent = (ViewGroup) View.inflate(context, R.layout.layer_ptz_preset, null);
        ptzFuncLayer.addView(parent);

        final NumberPicker preset1Picker = parent.findViewById(R.id.preset_num_1_input);
        final NumberPicker preset2Picker = parent.findViewById(R.id.preset_num_2_input);
        final NumberPicker preset3Picker = parent.findViewById(R.id.preset_num_3_input);

        preset1Picker.setMinValue(0);
        preset2Picker.setMinValue(0);
        preset3Picker.setMinValue(0);
        preset1Picker.setMaxValue(5);
        preset2Picker.setMaxValue(9);
        preset3Picker.setMaxValue(9);

        final int color = CompatibleUtils.getColor(context, R.color.play_control_text_idle);
        numberPickerTextColor(preset1Picker, color);
        numberPickerTextColor(preset2Picker, color);
        numberPickerTextColor(preset3Picker, color);

        // The first picker runs from 0 to 5 but shows 0, 1, 2 twice, so value % 3 in the handlers
        // recovers the digit that is shown.
        String[] displayedValues = new String[]{"0", "1", "2", "0", "1", "2"};
        preset1Picker.setDisplayedValues(displayedValues);

        final Button presetSetBtn = parent.findViewById(R.id.preset_set_btn);
        presetSetBtn.setText(Localization.string("l10n_ptz_set"));
        presetSetBtn.setOnClickListener(v -> {
            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            // Shown digits 1, 2, 5 give 125 and send preset 124. Shown digits 0, 0, 0 give -1,
            // which is ignored, so the smallest preset that can be sent is 0, from 001.
            int preset = (preset1Picker.getValue() % 3) * 100 + preset2Picker.getValue() * 10 + preset3Picker.getValue() - 1;
            if (preset < 0) return;
            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_SET, preset);
        });

        final Button presetDelBtn = parent.findViewById(R.id.preset_del_btn);
        presetDelBtn.setText(Localization.string("l10n_ptz_delete"));
        presetDelBtn.setOnClickListener(v -> {
            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            int preset = (preset1Picker.getValue() % 3) * 100 + preset2Picker.getValue() * 10 + preset3Picker.getValue() - 1;
            if (preset < 0) return;
            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_CLEAR, preset);
        });

        final Button presetCallBtn = parent.findViewById(R.id.preset_call_btn);
        presetCallBtn.setText(Localization.string("l10n_ptz_call"));
        presetCallBtn.setOnClickListener(v -> {
            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            int preset = (preset1Picker.getValue() % 3) * 100 + preset2Picker.getValue() * 10 + preset3Picker.getValue() - 1;
            if (preset < 0) return;
            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_GOTO, preset);
        });
    }

    /**
     * Hold-to-move buttons for zoom, focus or iris, picked by ptzMenuState. A press sends the
     * matching command at ptzSpeed, and any release, exit or cancel sends PTZ_STOP. Returning true
     * keeps the rest of the gesture on the button; without a live connection false is returned and
     * nothing is sent.
     */
    private void setPtzUiTypeStep() {
        final ViewGroup parent = (ViewGroup) View.inflate(getBaseContext(), R.layout.layer_ptz_plus_minus, null);
        ptzFuncLayer.addView(parent);

        final ImageButton ptzPlusBtn = parent.findViewById(R.id.plus_btn);
        ptzPlusBtn.setOnTouchListener((v, event) -> {
            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    int cmd = getPtzMenuCmd(ptzMenuState, 1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), cmd, ptzSpeed);
                    return true;

                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
                    return true;

                default:
                    return true;
            }
        });

        final ImageButton ptzMinusBtn = parent.findViewById(R.id.minus_btn);
        ptzMinusBtn.setOnTouchListener((v, event) -> {
            final DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    int cmd = getPtzMenuCmd(ptzMenuState, -1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), cmd, ptzSpeed);
                    return true;

                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
                    return true;

                default:
                    return true;
            }
        });
    }

    /**
     * The seek bar counts from 0 and the speed from 1, so progress 0 is speed 1; each change is
     * saved for the selected channel.
     */
    private void setPtzUiTypeSpeed() {
        final ViewGroup parent = (ViewGroup) View.inflate(getBaseContext(), R.layout.layer_ptz_speed, null);
        ptzFuncLayer.addView(parent);

        final TextView headerText = parent.findViewById(R.id.ptz_speed_text);
        headerText.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));

        final SeekBar speedSeeker = parent.findViewById(R.id.ptz_speed_seeker);
        speedSeeker.setProgress(ptzSpeed - 1);
        speedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ptzSpeed = progress + 1;
                headerText.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));
                savePtzSpeed();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Stops the horizontally scrolling divide row from taking over the drag while the seek bar
        // is held.
        speedSeeker.setOnTouchListener((v, event) -> {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   divideScroll.requestDisallowInterceptTouchEvent(true);
                   break;
               case MotionEvent.ACTION_UP:
                   divideScroll.requestDisallowInterceptTouchEvent(false);
                   break;
           }
            return v.onTouchEvent(event);
        });
    }

    /**
     * Choosing the sub-panel that is already open closes it. The ID becomes -1, no PTZ button
     * stays selected, and the normal divide buttons return. Otherwise the divide row is emptied
     * and the matching panel built: preset and speed have their own layouts, and zoom, focus and
     * iris share the step buttons.
     */
    private void updatePtzButtons(int ptzButtonId) {
        if (ptzButtonId == ptzMenuState) ptzButtonId = -1;

        ptzZoomButton.setSelected(ptzButtonId == MENU_ID_PTZ_ZOOM);
        ptzFocusButton.setSelected(ptzButtonId == MENU_ID_PTZ_FOCUS);
        ptzIrisButton.setSelected(ptzButtonId == MENU_ID_PTZ_IRIS);
        ptzSpeedButton.setSelected(ptzButtonId == MENU_ID_PTZ_SPEED);
        ptzPresetButton.setSelected(ptzButtonId == MENU_ID_PTZ_PRESET);

        if (ptzButtonId < 0) {
            updateDivideButtons();
            return;
        }

        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;

        isAlarmSelector = false;
        ptzMenuState = ptzButtonId;
        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        if (ptzButtonId == MENU_ID_PTZ_PRESET) {
            setPtzUiTypePreset();
        } else if (ptzButtonId == MENU_ID_PTZ_SPEED) {
            setPtzUiTypeSpeed();
        } else {
            setPtzUiTypeStep();
        }
    }

    /**
     * A positive direction selects the in command and any other direction the out command. Speed,
     * preset and unknown IDs fall through to PTZ_STOP.
     */
    private int getPtzMenuCmd(int moduleId, int direction) {
        switch (moduleId) {
            case MENU_ID_PTZ_ZOOM:
                if (direction > 0) return DraUtil.PTZ_ZOOM_IN;
                else return DraUtil.PTZ_ZOOM_OUT;

            case MENU_ID_PTZ_FOCUS:
                if (direction > 0) return DraUtil.PTZ_FOCUS_IN;
                else return DraUtil.PTZ_FOCUS_OUT;

            case MENU_ID_PTZ_IRIS:
                if (direction > 0) return DraUtil.PTZ_IRIS_IN;
                else return DraUtil.PTZ_IRIS_OUT;


            default: return DraUtil.PTZ_STOP;// stop
        }
    }

    /**
     * At most 16 alarm buttons are shown, the size of the icon table. The row is rebuilt only when
     * selector mode is entered. If the selector is closed and not requested, nothing happens; if
     * it is already open, only the selected states are refreshed from alarmFlag.
     */
    private void updateAlarmButtons(boolean alarmSelected) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;

        final int alarmCount = (device.alarmCount < 16)? device.alarmCount : 16;

        if (!isAlarmSelector) {
            if (!alarmSelected) return;
            final int[] alarmResources = new int[]{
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
                    R.drawable.play_control_alarm_16};

            isAlarmSelector = true;
            isABCSelector = false;
            ptzMenuState = -1;
            divideLayer.removeAllViews();
            ptzFuncLayer.removeAllViews();
            for (int i = 0; i < alarmCount; i++) {
                ImageButton alarmBtn = (ImageButton) View.inflate(getBaseContext(), R.layout.item_control_imagebutton, null);
                alarmBtn.setImageResource(alarmResources[i]);
                alarmBtn.setOnClickListener(alarmListener);
                alarmBtn.setTag(i);
                divideLayer.addView(alarmBtn);
            }
        }
        // Relies on child i of divideLayer being alarm button i, which holds because the selector
        // row contains nothing else.
        for (int i = 0; i < alarmCount; i++) {
            boolean isOn = (device.alarmFlag & (1 << i)) != 0;
            divideLayer.getChildAt(i).setSelected(isOn);
        }
    }

    /**
     * Shows one button for each channel whose bit is set in availableAudioBackChannel, tagged with
     * its channel index, using the 32-entry icon table. The button matching
     * currentAudioBackChannel is selected. Passing false closes the row and restores the divide
     * buttons.
     */
    private void updateAudioBackChannelButtons(boolean abcSelected) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;

        if (abcSelected) {
            final int[] alarmResources = new int[]{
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

            isAlarmSelector = false;
            isABCSelector = true;
            ptzMenuState = -1;
            divideLayer.removeAllViews();
            ptzFuncLayer.removeAllViews();

            final Context context = getBaseContext();
            if (context == null) return;

            // Check previous selected time,
            // which protects selection when click interval is too short.
            boolean correctAudioBackChannelsSelectable = true;
            // Within 900 ms of the last accepted selection the new buttons start disabled, which
            // is the same window abcListener enforces.
            long timeAfterTouch = System.currentTimeMillis() - lastAbcSelected;
            if (timeAfterTouch + 100 <= BACK_CHANNEL_SELECT_INTERVAL)
                correctAudioBackChannelsSelectable = false;

            for (int i = 0; i < device.channelCount(); i++) {
                final boolean isAvailable = (device.availableAudioBackChannel & (1 << i)) != 0;
                if (!isAvailable) continue;

                ImageButton alarmBtn = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
                alarmBtn.setImageResource(alarmResources[i]);
                alarmBtn.setOnClickListener(abcListener);
                alarmBtn.setEnabled(correctAudioBackChannelsSelectable);
                alarmBtn.setTag(i);
                divideLayer.addView(alarmBtn);
            }
            for (int i = 0; i < divideLayer.getChildCount(); i++) {
                View button = divideLayer.getChildAt(i);
                int channel = (int) button.getTag();
                button.setSelected(channel == device.currentAudioBackChannel);
            }
        } else updateDivideButtons();
    }

    /**
     * Rebuilds the row from scratch and clears both selector modes and the PTZ sub-panel. The
     * first button swaps between classic and scroll layouts, and the rest depend on the current
     * module.
     */
    private void updateDivideButtons() {
        RenderModule module = renderView.getRenderModule();
        if (module == null) return;
        isAlarmSelector = false;
        isABCSelector = false;
        ptzMenuState = -1;
        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || (!device.liveConnected && !device.playConnected)) return;

        ImageButton scrollButton = (ImageButton) View.inflate(getBaseContext(), R.layout.item_control_imagebutton, null);
        if (isClassicMode) {
            scrollButton.setImageResource(R.drawable.view_classic_light);
            scrollButton.setOnClickListener(view -> {
                RenderModule mModule = renderView.getRenderModule();
                if (mModule == null) return;

                if (renderView.isPTZmode()) return;
                int currentVisibleColumn = mModule.getColumnCount();
                if (mModule instanceof RenderModuleHighRes) {
                    currentVisibleColumn = 1;
                }

                // Caps the scroll columns by channel count: above 16 channels 4, above 9 channels
                // 3, above 4 channels 2, otherwise 1. With 8 channels and a 3-column grid, the
                // scroll view opens at 2 columns.
                int showChannel;
                if (device.channelCount() > 16) showChannel = 4;
                else if (device.channelCount() > 9) showChannel = 3;
                else if (device.channelCount() > 4) showChannel = 2;
                else if (device.channelCount() > 0) showChannel = 1;
                else showChannel = 0;
                int column = (currentVisibleColumn > showChannel)? showChannel : currentVisibleColumn;
                setScrollViewer(column);
                updateStream();
            });
        } else {
            scrollButton.setImageResource(R.drawable.view_scroll_light);
            scrollButton.setOnClickListener(view -> {
                RenderModule mModule = renderView.getRenderModule();
                if (mModule == null) return;
                if (renderView.isPTZmode()) return;
                setClassicViewer(mModule.getColumnCount());
                updateStream();
            });
        }

        divideLayer.addView(scrollButton);

        if (module instanceof RenderModuleScroll) updateDivideScrollView(module, device);
        else updateDivideClassicView(module, device);
    }

    /**
     * Offers column counts from 1 to showChannel, where 1 means high-resolution. 1–4 channels give
     * 2 buttons, 5–9 give 3, and so on up to 6 above 25 channels. Button 1 is selected in
     * high-resolution mode; another button is selected when its count matches the classic grid, so
     * a 3-column grid selects the button tagged 3.
     */
    private void updateDivideClassicView(RenderModule module, DeviceInfo device) {
        boolean isClassicMode = module instanceof RenderModuleClassic;
        int selectIcon = module.getColumnCount() - 1;
        int showChannel;
        if (device.channelCount() > 25) showChannel = 6;
        else if (device.channelCount() > 16) showChannel = 5;
        else if (device.channelCount() > 9) showChannel = 4;
        else if (device.channelCount() > 4) showChannel = 3;
        else if (device.channelCount() > 0) showChannel = 2;
        else showChannel = 0;

        final int[] dividerResources = new int[]{
                R.drawable.play_control_div_1,
                R.drawable.play_control_div_2,
                R.drawable.play_control_div_3,
                R.drawable.play_control_div_4,
                R.drawable.play_control_div_5,
                R.drawable.play_control_div_6};

        for (int i = 0; i < showChannel; i++) {
            ImageButton divideButton = (ImageButton) View.inflate(getBaseContext(), R.layout.item_control_imagebutton, null);
            divideButton.setImageResource(dividerResources[i]);
            divideButton.setOnClickListener(classicListener);
            divideButton.setTag(i + 1);
            if (i == 0) divideButton.setSelected(module instanceof RenderModuleHighRes);
            else divideButton.setSelected(i == selectIcon && isClassicMode);
            divideLayer.addView(divideButton);
        }
    }

    /**
     * Same scheme for scroll columns, with at most 4 buttons; the selected button is the one whose
     * tag equals the module's column count.
     */
    private void updateDivideScrollView(RenderModule module, DeviceInfo device) {
        int selectIcon = module.getColumnCount() - 1;
        int showChannel;
        if (device.channelCount() > 16) showChannel = 4;
        else if (device.channelCount() > 9) showChannel = 3;
        else if (device.channelCount() > 4) showChannel = 2;
        else if (device.channelCount() > 0) showChannel = 1;
        else showChannel = 0;

        final int[] dividerResources = new int[]{
                R.drawable.play_control_col_1,
                R.drawable.play_control_col_2,
                R.drawable.play_control_col_3,
                R.drawable.play_control_col_4};

        for (int i = 0; i < showChannel; i++) {
            ImageButton scrollViewButton = (ImageButton) View.inflate(getBaseContext(), R.layout.item_control_imagebutton, null);
            scrollViewButton.setImageResource(dividerResources[i]);
            scrollViewButton.setOnClickListener(scrollListener);
            scrollViewButton.setTag(i + 1);
            scrollViewButton.setSelected(i == selectIcon);
            divideLayer.addView(scrollViewButton);
        }
    }

    /**
     * Channels that have no name from the device are labelled CH 1, CH 2 and so on.
     */
    private void setChannelOsdTypeName(final int channelCount) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        for (int i = 0; i < channelCount; i++) {
            String channelName = draUtil.getChannelName(device, i);
            // Set OSD name
            if (channelName == null || channelName.isEmpty()) channelName = "CH " + (i + 1);
            renderView.setChannelName(i, channelName);
        }
    }

    /**
     * Re-requests the stream for the current mode after a layout change, using the renderer's
     * current high-resolution and low-resolution channel masks.
     */
    private void updateStream() {
        if (timestamp == null) {
            startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    /**
     * Starts streaming the current mode once the matching connection exists, after loading channel
     * names, order and count into the renderer and timeline. A pending autoFocusChannel first
     * switches to that channel in high-resolution; it stays set until the first frame arrives and
     * clears it.
     */
    private void startPlayByTimestamp() {
        final DeviceInfo mDevice = GlobalVariables.currentDevice();
        // Skip when there is no device, a live stream is playing or search data is loading
        if (mDevice == null || mDevice.playLive || mDevice.playSearch) {
            return;
        }

        if (recordPath != null) stopRecording();
        if (timestamp == null) { // LIVE
            if (mDevice.liveConnected) {
                final int channelCount = mDevice.channelCount();
                setChannelOsdTypeName(channelCount);
                renderView.setSort(mDevice);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);

                if (autoFocusChannel > -1) setHighResViewer(autoFocusChannel);
                startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        } else { // PLAYBACK
            if (mDevice.playConnected) {
                final int channelCount = mDevice.channelCount();
                setChannelOsdTypeName(channelCount);
                renderView.setSort(mDevice);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);
                timelineView.invalidate();

                if (autoFocusChannel > -1) setHighResViewer(autoFocusChannel);
                startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        }
    }

    /**
     * Clears timestamp, which is what marks live mode, then switches the toolbar to the live set
     * and parks the timeline at 24:00:00. The more button and the PTZ hint are hidden and the
     * function bar shown. The LIVE label appears only when some channel is requested at low
     * resolution.
     */
    private void startLiveStream(int high_channels, int low_channels) {
        if (DebugUtils.isDebugMode)
            Log.v(TAG, "Start live stream: " + high_channels + ", " + low_channels);

        isStreamPlayed = true;
        timestamp = null;

        updateCalendar();
        setMenuOptions(MENU_STATE_LIVE);
        updateButtonState(true);

        timelineView.visibleChannel = high_channels | low_channels;
        timelineView.setInitialTime(24, 0, 0);
        anchorButton.setVisibility(View.GONE);
        functionLayer.setVisibility(View.VISIBLE);
        ptzLayer.setVisibility(View.GONE);

        String playbackText = Localization.string("l10n_playback");
        upperLiveButton.setText(playbackText);
        liveButton.setText(playbackText);
        showOverlayMenu(isOverlayVisible);  // Update live-playback state

        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.startLiveStream(device, high_channels, low_channels);
        if (low_channels != 0) showToastText("LIVE");
    }

    /**
     * Needs timestamp to be set, because its hour, minute and second start the timeline. PTZ and
     * talk are turned off, and the more button is shown only if the overlay holds at least one
     * option.
     */
    private void startPlayback(int high_channels, int low_channels) {
        if (recordPath != null) stopRecording();

        isStreamPlayed = true;
        updatePlayControlButton();
        setPtzControl(false);
        setTalkMode(false);

        setMenuOptions(MENU_STATE_PLAYBACK);
        updateButtonState(true);

        timelineLayer.setVisibility(View.VISIBLE);
        timelineView.setVisibility(View.VISIBLE);
        timelineView.visibleChannel = high_channels | low_channels;
        timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
        timelineView.invalidate();

        if (overlayButton.size() > 0) anchorButton.setVisibility(View.VISIBLE);
        functionLayer.setVisibility(View.GONE);
        ptzLayer.setVisibility(View.GONE);

        String liveText = Localization.string("l10n_live");
        upperLiveButton.setText(liveText);
        liveButton.setText(liveText);
        showOverlayMenu(isOverlayVisible);  // Update live-playback state

        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.startPlayStream(device, high_channels, low_channels, timestamp, playrate);
        if (low_channels > 0) {
            String pos = String.format(Locale.getDefault(), "%02d:%02d:%02d", timestamp[3], timestamp[4], timestamp[5]);
            showToastText(pos);
        }
    }

    /**
     * Resets the timeline for a new date and restarts loading. The stream stops, any pending
     * periodic refresh is cancelled and a new search is requested; in playback the play position
     * is also set. Playback itself resumes from the search callbacks, which fill the timeline and
     * call startPlayByTimestamp.
     */
    private void changePlaybackDate() {
        final boolean toLive = timestamp == null;
        timelineView.clear();
        if (toLive) {
            timelineView.setInitialTime(24, 0, 0);
            timelineView.invalidate();
            if (DebugUtils.isDebugMode) {
                Log.v(TAG, "Change playback date, live");
                Log.i(TAG, "timeline set to 24h");
            }
        } else {
            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();
            if (DebugUtils.isDebugMode) {
                Log.v(TAG, "Change playback date: " + timestamp[0] + "-" + timestamp[1] + "-" + timestamp[2]);
                Log.i(TAG, "timeline set to " + timestamp[3] + ":" + timestamp[4] + ":" + timestamp[5]);
            }
        }

        updateButtonState(true);
        if (toLive) {
            String playbackText = Localization.string("l10n_playback");
            upperLiveButton.setText(playbackText);
            liveButton.setText(playbackText);
        } else {
            String liveText = Localization.string("l10n_live");
            upperLiveButton.setText(liveText);
            liveButton.setText(liveText);
        }

        DeviceInfo device = GlobalVariables.currentDevice();
        mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
        draUtil.stopStream(device);
        draUtil.loadSearchData(device);
        if (!toLive) {
            draUtil.setPlayPos(device, timestamp);
        }

        updateCalendar();
    }

    /**
     * Seeking from live builds a timestamp for today at the chosen time and starts playback;
     * seeking during playback only moves the device's position. For example, time 45296 gives
     * 12:34:56. A paused stream is resumed at 1x in both cases.
     */
    private void movePlaybackTimestamp(int time) {    // time is seconds
        boolean isLive = timestamp == null;
        if (isLive) timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());

        // Check timeline moved(seconds) and show label
        timestamp[3] = time / 3600;     // hours
        timestamp[4] = (time - timestamp[3] * 3600) / 60; // min
        timestamp[5] = time - timestamp[3] * 3600 - timestamp[4] * 60;
        String labelText = String.format(Locale.getDefault(), "%02d:%02d:%02d", timestamp[3], timestamp[4], timestamp[5]);
        showToastText(labelText);
        renderView.resetPosString(); // Hide POS data while moving

        if (isLive) {
            if (playrate == 0) {
                playrate = 1;
                updatePlayControlButton();
            }
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());

        } else {
            final DeviceInfo device = GlobalVariables.currentDevice();
            draUtil.setPlayPos(device, timestamp);

            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();
            // Update playrate
            if (playrate == 0) {
                playrate = 1;
                draUtil.setPlayRate(device, playrate);
                updatePlayControlButton();
            }
        }
    }

    /**
     * The dialog can only be closed with its button, and the user's answer comes back through
     * onActivityResult with FileHandler.REQUEST_SAF_PRIMARY.
     */
    private void showSafRationale() {
        new AlertDialog.Builder(this)
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(Localization.string("l10n_permission_saf"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {

                    final Context context = getBaseContext();
                    if (context == null) return;

                    GlobalVariables.fileHandler(context).requestPermission(this);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Captures the frames visible now. Below API 29 the runtime storage permission is requested,
     * and permissionResult resumes. From API 29 the saved storage-access grant is checked, and if
     * it is missing the rationale dialog leads to onActivityResult. isRequestRecord is cleared
     * first so either result resumes a capture, not a recording.
     */
    private void tryToCapture() {
        final Context context = getBaseContext();
        if (context == null) return;

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        final VideoData[] yuvData = renderView.getVisibleChannels();
        if (yuvData != null) {
            // Change progress layer role
            isRequestRecord = false;
            if (Build.VERSION.SDK_INT < 29) {
                // Request storage permission from user
                checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                        Localization.string("l10n_permission_desc_capture"),
                        "permissionStorage");
            } else if (fileHandler.isPermitted()) {
                captureText.setText(Localization.string("l10n_save_capture_file"));
                captureProgress.setVisibility(View.VISIBLE);
                startWorkerTaskWithArgs(TASK_CAPTURE, 0, 0, yuvData);
            } else {
                showSafRationale();
            }
        } else {
            Log.w(TAG, "No frame for capture");
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_frame_data"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only requests the permission; permissionResult turns talk on when it is granted.
     */
    private void tryToTalk() {
        checkPermission("android.permission.RECORD_AUDIO",
                Localization.string("l10n_permission_desc_audio"),
                "permissionAudio");
    }

    /**
     * Same permission routing as tryToCapture, with isRequestRecord set so the result resumes
     * recording.
     */
    private void tryToRecording() {
        final Context context = getBaseContext();
        if (context == null) return;

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        // Request storage permission
        isRequestRecord = true;
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                    Localization.string("l10n_permission_desc_recording"),
                    "permissionStorage");
        } else if (fileHandler.isPermitted()) {
            startRecording();
        } else {
            showSafRationale();
        }
    }

    /**
     * Needs at least 300 MiB (314,572,800 bytes) of free external storage. The device records into
     * a new directory under the external cache, named by the current millisecond time.
     * recordingTaskWorker later copies its files out and deletes it.
     */
    private void startRecording() {
        final long availableExternalStorage = IOUtils.getAvailableExternalStorage();
        if (availableExternalStorage < 300 * 1024 * 1024) {
            Log.w(TAG, "Not enough space for recording: " + availableExternalStorage + " byte(s)");
            if (warnDialog != null) warnDialog.dismiss();
            warnDialog = showSimplePopup(Localization.string("l10n_warning"), Localization.string("l10n_not_enough_space"));
            return;
        }

        File baseCacheDir = getExternalCacheDir();
        if (baseCacheDir == null || !baseCacheDir.exists()) return;
        String time = String.valueOf(System.currentTimeMillis());
        recordPath = baseCacheDir.getAbsolutePath() + File.separator + time;

        File dirFile = new File(recordPath);
        if (!dirFile.exists()) {
            if (dirFile.mkdirs()) {
                if (DebugUtils.isDebugMode) Log.v(TAG, "Create new save folder");
            } else {
                Log.e(TAG, "Failed to create save folder");
                recordPath = null;
                return;
            }
        }

        boolean recordingResult;
        DeviceInfo device = GlobalVariables.currentDevice();
        if (timestamp == null) {
            recordingResult = draUtil.startLiveRecording(device, recordPath);
        } else {
            // Reverse playback is switched to 1x before recording starts.
            if (playrate < 0) playPLAY.performClick();
            recordingResult = draUtil.startPlaybackRecording(device, recordPath);
        }
        if (recordingResult) {
            recordButton.setSelected(true);
            overlayButton.selectUpperButton(MENU_ID_RECORD, true);
        } else {
            recordPath = null;
            recordButton.setSelected(false);
            overlayButton.selectUpperButton(MENU_ID_RECORD, false);
        }
        // Timeline seeking is blocked while recording, and recordingTaskMain allows it again once
        // saving ends.
        timelineView.isAllowSearch = (recordPath == null);
    }

    /**
     * Only asks the device to stop and shows the saving progress. recordPath stays set until
     * recordingTaskMain finishes, and copying starts when onRecordStateChanged reports the stop.
     */
    private void stopRecording() {
        if (recordPath == null) return;
        recordingText.setText(Localization.string("l10n_save_record_file"));
        recordingProgress.setVisibility(View.VISIBLE);

        DeviceInfo device = GlobalVariables.currentDevice();
        if (timestamp == null) {    // LIVE
            draUtil.stopLiveRecording(device);
        } else {    // PLAYBACK
            draUtil.stopPlaybackRecording(device);
        }
    }

    /**
     * PTZ mode can only be entered in live mode. Entering switches the selected channel to
     * high-resolution, resets zoom, and fades the PTZ hint layer out over 2 s. Leaving sends
     * PTZ_STOP so a running move halts. Both paths rebuild the divide row and toolbar, whose
     * contents depend on the mode.
     */
    private void setPtzControl(boolean isPTZ) {

        renderView.setPTZmode((timestamp == null) && isPTZ);
        ptzMenuState = -1;
        if (renderView.isPTZmode()) {
            if (!renderView.isHighResMode()) {
                setHighResViewer(renderView.selectedChannel());
                updateStream();
            }
            renderView.setToMinScale();
            ptzLayer.setAlpha(1.0f);
            ptzLayer.setVisibility(View.VISIBLE);
            ptzLayer.animate().setDuration(2000)
                    .setInterpolator(new AccelerateInterpolator())
                    .alpha(0.0f).start();
        } else {
            // Stop PTZ movement
            DeviceInfo device = GlobalVariables.currentDevice();
            draUtil.ptzControl(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
            ptzLayer.setVisibility(View.GONE);
        }
        updatePtzButtons(-1);
        updateDivideButtons();
        updateControlButtons();
        ptzButton.setSelected(renderView.isPTZmode());

        renderView.requestRender();
    }

    private void setVisiblePos(boolean visible) {
        renderView.isEnablePOS = visible;
        renderView.requestRender();
        posButton.setSelected(visible);
        overlayButton.selectUpperButton(MENU_ID_POS, visible);
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null) device.isShowPos = visible;
    }

    /**
     * While talk is on, each buffer read by the microphone reader, started with 8000 and 1024, is
     * sent to the selected channel. The audio back channel button is disabled while talking,
     * because isAbcEnabled returns false in talk mode.
     */
    private void setTalkMode(boolean visible) {
        isTalkMode = visible;
        if (isTalkMode) audioReader.startReader(8000, 1024, new AudioReader.Listener() {
            @Override
            public void onReadError(int errorCode) {
                Log.e(TAG, "Audio read error: " + errorCode);
            }

            @Override
            public void onReadComplete(byte[] audioBuffer, int bufferLength) {
                DeviceInfo device = GlobalVariables.currentDevice();
                draUtil.sendTalkProtocolData(device, renderView.selectedChannel(), audioBuffer, bufferLength);
            }
        });
        else audioReader.stopReader();
        talkButton.setSelected(isTalkMode);
        if (abcButton != null) abcButton.setEnabled(isAbcEnabled(true));
    }

    /**
     * Channel -1 turns audio off. The button state is read back from device.audioChannel after the
     * call rather than taken from the argument.
     */
    private void setSpeaker(int channel) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) return;

        draUtil.setAudioChannel(device, channel);
        final boolean isAudioOnly = device.audioChannel > -1;
        speakerButton.setSelected(isAudioOnly);
        overlayButton.selectUpperButton(MENU_ID_SPEAKER, isAudioOnly);
    }

    private void setPanic(boolean visible) {
        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.setPanicRecord(device, visible);
        if (panicButton != null) panicButton.setSelected(visible);
    }

    private void setIFrame(boolean visible) {
        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.setIFrame(device, visible);
        iFrameButton.setSelected(visible);
        overlayButton.selectUpperButton(MENU_ID_IFRAME, visible);
    }

    /**
     * Only one calendar can exist, and it needs a playback connection. The current position is
     * saved and the stream stopped before the calendar opens; with nothing playing yet it starts
     * at today.
     */
    private void showCalendar() {
        if (calendar != null) return;
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected?");
            return;
        }

        if (timestamp != null) timelineView.getPlayTimestamp(timestamp);

        final int[] currentDate = timestamp != null? timestamp : ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        if (recordPath != null) stopRecording();
        draUtil.stopStream(device);
        setPtzControl(false);
        calendar = new PlayCalendar(this, currentDate, new PlayCalendar.OnDateSelectListener() {
            public void onDateSelected(int[] selected, int fileCount) {
                if (isDestroyed()) {
                    calendar.release(null);
                    calendar = null;
                    return;
                }

                // With no recordings on that date, the calendar stays open and nothing changes.
                if (fileCount < 1) {
                    CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_record_data"), Toast.LENGTH_SHORT);
                    return;
                } else if (selected != null) {
                    timestamp = selected;
                    playRecordIndex = 0;
                    playrate = 1;
                    if (fileCount > 1) showRecordSelectPopup(fileCount);
                    else changePlaybackDate();
                } else startPlayByTimestamp();
                calendar.release(ExternalView.this);
                calendar = null;
            }

            public void onCancelled() {
                if (isDestroyed()) {
                    calendar.release(null);
                    calendar = null;
                    return;
                }
                // Cancelling before any stream has ever played leaves the activity.
                if (!isStreamPlayed) finish();
                else {
                    startPlayByTimestamp();
                    calendar.release(ExternalView.this);
                    calendar = null;
                }
            }
        });
    }

    /**
     * Shows the year above the month-day on the calendar button, using today in live mode.
     */
    private void updateCalendar() {
        String dateString;
        if (timestamp == null) {
            int[] currTimeStamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            dateString = String.format(Locale.getDefault(), "%04d\n%02d-%02d", currTimeStamp[0], currTimeStamp[1], currTimeStamp[2]);
        } else {
            dateString = String.format(Locale.getDefault(), "%04d\n%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
        }
        calendarButton.setText(dateString);
    }

    /**
     * When offline, shows a toast and the disconnect overlay and returns false.
     */
    private boolean checkNetworkForConnection() {
        if (NetworkState.isOffline()) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_network_disconnected"), Toast.LENGTH_SHORT);
            showDisconnectMessage();
            return false;
        }
        return true;
    }

    /**
     * Disconnects the current device only when its uuid differs from newDevice. It then connects
     * just the modes that are requested and not yet connected, so nothing is sent when both are
     * already up.
     */
    private void checkNetworkAndConnection(DeviceInfo newDevice, boolean liveConnect, boolean playConnect) {
        if (checkNetworkForConnection()) {
            hideConnectMessages();
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice != null && newDevice != null
                    && currentDevice.uuid != null && !currentDevice.uuid.equals(newDevice.uuid))
                draUtil.disconnectDevice(currentDevice);
            if (newDevice == null) return;

            if ((liveConnect && !newDevice.liveConnected)
                    || (playConnect && !newDevice.playConnected)) {
                draUtil.connectDevice(newDevice, liveConnect, playConnect);
            }
        }
    }

    /**
     * Credentials are kept only as temporary fields on the device, encrypted when the device needs
     * it, and they are cleared on a failed connect or in onDestroy. OK retries with a fresh
     * reconnect count; Cancel shows the disconnect overlay.
     */
    private void showLoginMenu(final DeviceInfo serverDevice) {
        final View popup = View.inflate(getBaseContext(), R.layout.popup_login, null);
        final EditText idInput = popup.findViewById(R.id.id_input);
        final EditText pwInput = popup.findViewById(R.id.pw_input);
        idInput.setHint(Localization.string("l10n_id"));
        pwInput.setHint(Localization.string("l10n_password"));

        if (warnDialog != null) warnDialog.dismiss();
        warnDialog = new AlertDialog.Builder(this)
                .setTitle(serverDevice.name)
                .setMessage(Localization.string("l10n_input_id_and_password"))
                .setView(popup)
                .setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> {
                    serverDevice.tempId = idInput.getText().toString();
                    serverDevice.tempPw = pwInput.getText().toString();
                    if (serverDevice.isEncrypt) serverDevice.encryptTemporaryIdPass();

                    reconnectCount = 0;
                    checkNetworkAndConnection(serverDevice, timestamp == null, timestamp != null);
                    dialogInterface.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> {
                    showDisconnectMessage();
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Setting zero channels empties both the renderer and the timeline before the overlay is
     * shown.
     */
    private void showDisconnectMessage() {
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.clear();
        timelineView.invalidate();
        disconnectMessage.setVisibility(View.VISIBLE);
    }

    private void hideConnectMessages() {
        disconnectMessage.setVisibility(View.GONE);
    }

    /**
     * Lists the options for the current state. PTZ mode replaces everything with PTZ commands,
     * live mode offers the full set, and playback a smaller one. Each item carries its current
     * selected state, and the list is empty when there is no device.
     */
    private List<MenuItem> controlButtonList() {
        List<MenuItem> list = new ArrayList<>();
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            Log.v(TAG, "No device info");
        } else if (renderView.isPTZmode()) {
            list.add(new MenuItem(Localization.string("l10n_ptz_control"), MENU_ID_PTZ, renderView.isPTZmode()));
            list.add(new MenuItem(Localization.string("l10n_ptz_zoom"), MENU_ID_PTZ_ZOOM));
            list.add(new MenuItem(Localization.string("l10n_ptz_focus"), MENU_ID_PTZ_FOCUS));
            list.add(new MenuItem(Localization.string("l10n_ptz_iris"), MENU_ID_PTZ_IRIS));
            list.add(new MenuItem(Localization.string("l10n_ptz_speed"), MENU_ID_PTZ_SPEED));
            list.add(new MenuItem(Localization.string("l10n_ptz_preset"), MENU_ID_PTZ_PRESET));
            list.add(new MenuItem(Localization.string("l10n_ptz_one_push"), MENU_ID_PTZ_ONE_PUSH));
            list.add(new MenuItem(Localization.string("l10n_ptz_menu"), MENU_ID_PTZ_MENU));
            list.add(new MenuItem(Localization.string("l10n_ptz_return"), MENU_ID_PTZ_RETURN));

        } else {
            if (menuState == MENU_STATE_LIVE) {
                list.add(new MenuItem(Localization.string("l10n_ptz_control"), MENU_ID_PTZ, renderView.isPTZmode()));
                list.add(new MenuItem(Localization.string("l10n_speaker"), MENU_ID_SPEAKER));
                list.add(new MenuItem(Localization.string("l10n_talk"), MENU_ID_TALK));
                list.add(new MenuItem(Localization.string("l10n_osd"), MENU_ID_OSD));
                list.add(new MenuItem(Localization.string("l10n_capture"), MENU_ID_CAPTURE));
                list.add(new MenuItem(Localization.string("l10n_record"), MENU_ID_RECORD, recordPath != null));
                list.add(new MenuItem(Localization.string("l10n_iframe"), MENU_ID_IFRAME, device.isIFrameMode));
                list.add(new MenuItem(Localization.string("l10n_alarm"), MENU_ID_ALERT, device.alarmFlag != 0));
                list.add(new MenuItem(Localization.string("l10n_stretch"), MENU_ID_VIEW_TYPE, (renderView.scaleType() == 3)));
                list.add(new MenuItem(Localization.string("l10n_panic"), MENU_ID_PANIC, device.isPanicRecord));
                list.add(new MenuItem(Localization.string("l10n_pos"), MENU_ID_POS, renderView.isEnablePOS));

            } else if (menuState == MENU_STATE_PLAYBACK) {
                list.add(new MenuItem(Localization.string("l10n_speaker"), MENU_ID_SPEAKER));
                list.add(new MenuItem(Localization.string("l10n_osd"), MENU_ID_OSD));
                list.add(new MenuItem(Localization.string("l10n_capture"), MENU_ID_CAPTURE));
                list.add(new MenuItem(Localization.string("l10n_stretch"), MENU_ID_VIEW_TYPE, (renderView.scaleType() == 3)));
                list.add(new MenuItem(Localization.string("l10n_iframe"), MENU_ID_IFRAME, device.isIFrameMode));
                list.add(new MenuItem(Localization.string("l10n_pos"), MENU_ID_POS, renderView.isEnablePOS));
            }
        }
        return list;
    }

    /**
     * Applies the user's saved order and hide count for the current mode to controlButtonList,
     * then re-adds the matching reusable button instances in that order. IDs that have no button
     * are skipped.
     */
    private void updateControlButtons() {
        SharedPreferences pref = Preference.getPreference(getBaseContext());
        List<Integer> sortList;
        int count;
        String pref_name;
        if (menuState == MENU_STATE_LIVE) {
            sortList = SettingToolbarButton.getLiveOptionSortOrder(pref);
            count = SettingToolbarButton.getLiveOptionHideCount(pref);
            pref_name = "liveOption";
        } else {
            sortList = SettingToolbarButton.getPlayOptionSortOrder(pref);
            count = SettingToolbarButton.getPlayOptionHideCount(pref);
            pref_name = "playOption";
        }

        MenuSortUtils sortUtils = new MenuSortUtils(pref_name);
        sortUtils.setList(controlButtonList());
        sortUtils.sort(sortList, count);
        List<Integer> activateList = sortUtils.getVisibleIds();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayer.removeAllViews();
        for (Integer activateId : activateList) {
            Button button = null;
            switch (activateId) {
                case MENU_ID_PTZ: button = ptzButton; break;
                case MENU_ID_RECORD: button = recordButton; break;
                case MENU_ID_SPEAKER: button = speakerButton; break;
                case MENU_ID_TALK: button = talkButton; break;
                case MENU_ID_CAPTURE: button = captureButton; break;
                case MENU_ID_IFRAME: button = iFrameButton; break;
                case MENU_ID_OSD: button = osdButton; break;
                case MENU_ID_ALERT: button = alarmButton; break;
                case MENU_ID_VIEW_TYPE: button = viewTypeButton; break;
                case MENU_ID_POS: button = posButton; break;
                case MENU_ID_PANIC: button = panicButton; break;
                case MENU_ID_PTZ_ZOOM: button = ptzZoomButton; break;
                case MENU_ID_PTZ_FOCUS: button = ptzFocusButton; break;
                case MENU_ID_PTZ_IRIS: button = ptzIrisButton; break;
                case MENU_ID_PTZ_SPEED: button = ptzSpeedButton; break;
                case MENU_ID_PTZ_PRESET: button = ptzPresetButton; break;
                case MENU_ID_PTZ_ONE_PUSH: button = ptzOnePushButton; break;
                case MENU_ID_PTZ_MENU: button = ptzMenuButton; break;
                case MENU_ID_PTZ_RETURN: button = ptzReturnButton; break;
                case MENU_ID_AUDIO_BACK_CH: button = abcButton; break;
            }
            if (button != null) buttonLayer.addView(button, params);
        }
    }

    /**
     * True only when the button may be enabled, talk is off, the device supports audio back
     * channels and at least one is available.
     */
    private boolean isAbcEnabled(boolean isButtonEnable) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        final int addingButton = isButtonEnable && !isTalkMode && device != null && device.supportAudioBackChannel > 0 ? 1 : 0;
        return device != null && addingButton > 0 && device.availableAudioBackChannel > 0;
    }

    /**
     * Syncs each toolbar button's selected state from the device and renderer, and enables or
     * disables them all together; callers pass false while connecting or when disconnected.
     */
    private void updateButtonState(boolean isButtonEnable) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        ptzButton.setSelected(renderView.isPTZmode());
        ptzButton.setEnabled(isButtonEnable);
        captureButton.setEnabled(isButtonEnable);
        recordButton.setSelected(recordPath != null);
        recordButton.setEnabled(isButtonEnable);
        alarmButton.setSelected(device != null && device.alarmFlag != 0);
        alarmButton.setEnabled(isButtonEnable);

        viewTypeButton.setSelected(renderView.scaleType() == 3);
        viewTypeButton.setEnabled(isButtonEnable);

        // The talk button stays disabled until more than 2900 ms after lastTalkDisabled, because
        // of the +100 against TALK_FUNCTION_INTERVAL.
        long timeAfterTouch = System.currentTimeMillis() - lastTalkDisabled;
        final int talkInterval = (timeAfterTouch + 100 > TALK_FUNCTION_INTERVAL)? 1 : 0;

        talkButton.setSelected(isTalkMode);
        talkButton.setEnabled(isButtonEnable && talkInterval > 0);// When set or unset talk, lock button for safety.
        if (abcButton != null) {
            abcButton.setSelected(device != null && device.currentAudioBackChannel > -1);
            abcButton.setEnabled(isAbcEnabled(isButtonEnable));
        }
        speakerButton.setSelected(device != null && device.audioChannel > -1);
        speakerButton.setEnabled(isButtonEnable);
        if (panicButton != null) {
            panicButton.setSelected(device != null && device.isPanicRecord);
            panicButton.setEnabled(isButtonEnable);
        }
        iFrameButton.setSelected(device != null && device.isIFrameMode);
        iFrameButton.setEnabled(isButtonEnable);
        posButton.setSelected(renderView.isEnablePOS);
        posButton.setEnabled(isButtonEnable);
        osdButton.setSelected(renderView.isDrawOSD);
        osdButton.setEnabled(isButtonEnable);
        calendarButton.setEnabled(isButtonEnable);

        updateOverlayButtons();
    }

    /**
     * Copies the toolbar selection into the overlay's matching options so both show the same
     * state.
     */
    private void updateOverlayButtons() {
        overlayButton.selectUpperButton(MENU_ID_SPEAKER, speakerButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_OSD, osdButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_CAPTURE, captureButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_IFRAME, iFrameButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, viewTypeButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_POS, posButton.isSelected());
    }

    /**
     * Every rate this screen sets selects exactly one button: below -1 fast rewind, -1 rewind, 0
     * pause, 1 play, above 1 fast forward.
     */
    private void updatePlayControlButton() {
        playFR.setSelected(playrate < -1);
        playREW.setSelected(playrate == -1);
        playPAUSE.setSelected(playrate == 0);
        playPLAY.setSelected(playrate == 1);
        playFF.setSelected(playrate > 1);
    }

    /**
     * Used after an error disconnect to leave PTZ and talk and to disable every toolbar button.
     */
    private void resetButtons() {
        setPtzControl(false);
        setTalkMode(false);
        updateButtonState(false);
    }

    /**
     * Sets which toolbar set updateControlButtons builds, and closes the overlay.
     */
    private void setMenuOptions(int state) {  // Two state, Live & Playback
        menuState = state;

        updateControlButtons();
        overlayButton.hide();
    }

    /**
     * Snaps both layers into place without animation after a size change. When open in live mode,
     * the control layer is pushed down by the timeline's height so the unused timeline sits
     * off-screen; in playback it is not shifted. When closed, only the handle stays visible.
     */
    private void relocateOverlayMenu() {
        upperLayer.animate().cancel();
        controlLayer.animate().cancel();

        if (isOverlayVisible) {
            float timelineHeight = timestamp == null ? timelineLayer.getHeight() : 0;
            upperLayer.setTranslationY(0);
            controlLayer.setTranslationY(timelineHeight);
        } else {
            upperLayer.setTranslationY(-upperLayer.getHeight());
            controlLayer.setTranslationY(controlLayer.getHeight() - handleLayer.getHeight());
        }
    }

    /**
     * Lists records 1 to fileCount. Picking one plays it by its index, and cancelling falls back
     * to the first record.
     */
    private void showRecordSelectPopup(int fileCount) {
        final Context context = getBaseContext();
        if (context == null) return;
        ArrayAdapter<String> recordList = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int i = 0; i < fileCount; i++)
            recordList.add(Localization.string("l10n_record_index") + " " + (i + 1));

        final ListView recordListView = new ListView(this);
        recordListView.setAdapter(recordList);
        recordListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        recordListView.setSelector(R.color.list_selector);
        recordListView.setOnItemClickListener((parent, view, position, id) -> {
            playRecordIndex = position;
            changePlaybackDate();
            recordSelectDialog.dismiss();
            recordSelectDialog = null;
        });

        recordSelectDialog = new AlertDialog.Builder(this)
                .setView(recordListView)
                .setOnCancelListener(dialogInterface -> {
                    playRecordIndex = 0;
                    changePlaybackDate();
                    recordSelectDialog.dismiss();
                    recordSelectDialog = null;
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Force-show fades a pinned menu back in or slides an unpinned one open. Hiding only fades the
     * control layer, and only in landscape.
     */
    private void setOverlayMenuVisibility(boolean isForceShow) {    // Do not update instance variable

        mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
        if (isForceShow) {
            if (pinCheckbox.isChecked())
                controlLayer.animate().alpha(1.0f).setDuration(150).start();
            else
                showOverlayMenu(true);
        } else {

            Configuration c = getResources().getConfiguration();
            if (c.orientation != Configuration.ORIENTATION_LANDSCAPE) return;
            controlLayer.animate().alpha(0.0f).setDuration(150).start();
        }
    }

    /**
     * Saves the open state. Opening slides both layers in over 150 ms and restarts the hide timer.
     * Closing slides them out, and when that animation ends EVENT_AUTO_FULL_HIDE is scheduled 3 s
     * later to fade what remains.
     */
    private void showOverlayMenu(boolean isVisible) {
        mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
        mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);

        // Hide or show overlay menu by given
        isOverlayVisible = isVisible;
        toggleButton.setSelected(isOverlayVisible);
        final Context context = getBaseContext();
        if (context != null) {
            SharedPreferences pref = Preference.getPreference(context);
            pref.edit().putBoolean("playControlOpen", isOverlayVisible).apply();
        }

        Animator.AnimatorListener m = new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) { }
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isOverlayVisible) {
                    upperLayer.requestLayout();
                    controlLayer.requestLayout();
                } else {
                    mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_FULL_HIDE, AUTO_FULL_HIDE_INTERVAL);
                }
            }
        };

        if (isOverlayVisible) {
            DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
            upperLayer.animate().translationY(0).setDuration(150).setInterpolator(decelerateInterpolator).start();
            // In live mode the control layer stops one timeline height lower, keeping the unused
            // timeline off-screen.
            float timelineHeight = timestamp == null ? timelineLayer.getHeight() : 0;
            controlLayer.animate().alpha(1.0f).translationY(timelineHeight)
                    .setDuration(150).setInterpolator(decelerateInterpolator).setListener(m).start();
            if (DebugUtils.isDebugMode) Log.i(TAG, "timeline resume by overlay menu");
            timelineView.invalidate();
            resetAutoHideEvent();
        } else {
            AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
            upperLayer.animate().translationY(-upperLayer.getHeight())
                    .setDuration(150).setInterpolator(accelerateInterpolator).start();
            controlLayer.animate().translationY(controlLayer.getHeight() - handleLayer.getHeight()).setDuration(150)
                    .setInterpolator(accelerateInterpolator).setListener(m).start();
        }
    }

    /**
     * Null fades the label out over 200 ms and then hides it. Text cancels any fade, shows at full
     * opacity, and schedules its own hide after TOAST_HIDE_INTERVAL, replacing any earlier pending
     * hide.
     */
    private void showToastText(String text) {

        if (text == null) toastText.animate().alpha(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) { }
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                toastText.setVisibility(View.INVISIBLE);
            }
        }).start();

        else {
            toastText.animate().cancel();
            toastText.setAlpha(1.0f);
            toastText.setText(text);
            toastText.setVisibility(View.VISIBLE);
            mainHandler.removeMessages(EVENT_TOAST_HIDE);
            mainHandler.sendEmptyMessageDelayed(EVENT_TOAST_HIDE, TOAST_HIDE_INTERVAL);
        }
    }

    /**
     * When unpinned, the menu collapses after AUTO_PARTIAL_HIDE_INTERVAL (2 s). When pinned and
     * already collapsed, it fades fully after 3 s. When pinned and open, no timer runs.
     */
    private void resetAutoHideEvent() {
        mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
        mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
        if (!pinCheckbox.isChecked()) {
            mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_PARTIAL_HIDE, AUTO_PARTIAL_HIDE_INTERVAL);
        } else if (!isOverlayVisible) {
            mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_FULL_HIDE, AUTO_FULL_HIDE_INTERVAL);
        }
    }

    /**
     * Live mode counts as today; otherwise the year, month and day must all match.
     */
    private boolean isToday() {
        if (timestamp == null) return true;
        int[] currentDate = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        if (currentDate[0] != timestamp[0]) return false;
        if (currentDate[1] != timestamp[1]) return false;
        else return currentDate[2] == timestamp[2];
    }

    /**
     * A negative index returns to the grid, using the previous module's column count or, with no
     * module, the fit matrix for the channel count. The grid is rebuilt as classic or scroll
     * according to isClassicMode. Otherwise the high-resolution module is created once from the
     * old module's settings and pointed at the channel, and a speaker that is on follows to that
     * channel.
     */
    private void setHighResViewer(int index) {
        if (recordPath != null) stopRecording();
        if (timestamp != null) timelineView.getPlayTimestamp(timestamp);

        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) return;

        final RenderModule previousModule = renderView.getRenderModule();
        if (index < 0) {    // return to previous column count
            int column = RenderModule.getFitMatrix(device.channelCount());
            if (previousModule != null) column = previousModule.getColumnCount();
            if (isClassicMode) setClassicViewer(column);
            else setScrollViewer(column);
            return;

        } else if (!(previousModule instanceof RenderModuleHighRes)) {
            final RenderModule newModule = new RenderModuleHighRes();
            if (previousModule != null) newModule.settingFromModule(previousModule);

            renderView.setRenderModule(newModule);
            newModule.prepareRender(true, true);
        }
        renderView.setHighResChannel(index);
        renderView.requestRender();
        final int autoSpeakerChannel = index;
        final int deviceAudioChannel = device.audioChannel;

        if (deviceAudioChannel > -1 && deviceAudioChannel != autoSpeakerChannel)
            setSpeaker(autoSpeakerChannel);
    }

    /**
     * Fewer than 2 columns means high-resolution on the selected channel. An existing classic
     * module only changes its column count; any other module is replaced by a classic one copied
     * from it.
     */
    private void setClassicViewer(int resolution) {
        RenderModule previousModule = renderView.getRenderModule();

        isClassicMode = true;

        if (resolution < 2) {
            setHighResViewer(renderView.selectedChannel());
            return;
        } else if (previousModule instanceof RenderModuleClassic) {
            // Just change resolution
            RenderModule classicModule = previousModule;
            classicModule.setColumnCount(resolution);
            classicModule.prepareRender(true, false);
        } else {
            // Change another view
            RenderModuleClassic classicModule = new RenderModuleClassic();
            if (previousModule != null)
                classicModule.settingFromModule(previousModule);
            classicModule.setColumnCount(resolution);
            renderView.setRenderModule(classicModule);
        }
        renderView.setHighResChannel(-1);    // Show all channels
        renderView.requestRender();
    }

    /**
     * For a new scroll module, a resolution of 0 or less keeps its own column count; an existing
     * scroll module takes the value as given.
     */
    private void setScrollViewer(int resolution) {
        RenderModule previousModule = renderView.getRenderModule();
        isClassicMode = false;

        if (previousModule instanceof RenderModuleScroll) {
            RenderModuleScroll scrollModule = (RenderModuleScroll) previousModule;
            scrollModule.setColumnCount(resolution);
            scrollModule.prepareRender(true, false);
        } else {
            RenderModuleScroll scrollModule = new RenderModuleScroll();
            if (previousModule != null)
                scrollModule.settingFromModule(previousModule);
            if (resolution > 0) scrollModule.setColumnCount(resolution);
            renderView.setRenderModule(scrollModule);
        }
        renderView.setHighResChannel(-1);    // Show all channels
        renderView.requestRender();
    }

    /**
     * Toggles between scale types 3 and 0; the stretch buttons count as selected only for 3.
     */
    private void toggleViewType() {
        if (renderView.scaleType() == 3) {
            renderView.setScaleType(0);
            overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, false);
            viewTypeButton.setSelected(false);
        } else {
            renderView.setScaleType(3);
            overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, true);
            viewTypeButton.setSelected(true);
        }
    }

    /**
     * The speed is stored per channel in device.ptzSpeed as a byte; a channel index outside that
     * array is ignored.
     */
    private void savePtzSpeed() {
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) return;

        final int index = renderView.selectedChannel();
        if (index >= 0 && index < device.ptzSpeed.length)
            device.ptzSpeed[index] = (byte) ptzSpeed;
    }

    /**
     * If the speed panel is open it is rebuilt, so the seek bar shows the new channel's speed.
     */
    private void loadPtzSpeed(int index) {
        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) return;

        if (index >= 0 && index < device.ptzSpeed.length) {
            ptzSpeed = device.ptzSpeed[index];
            if (ptzMenuState == MENU_ID_PTZ_SPEED) {
                ptzFuncLayer.removeAllViews();
                setPtzUiTypeSpeed();
            }
        }
    }

    /**
     * Resolves the saved relative path to its document and asks the platform to index it, so the
     * file appears in media apps.
     */
    @SuppressWarnings("ConstantConditions")
    private void requestMediaScan(String relativeFilePath) {

        final Context context = getBaseContext();
        DocumentFile file = GlobalVariables.fileHandler(context).getDocumentFile(relativeFilePath);
        if (file != null) CompatibleUtils.requestMediaScan(getBaseContext(), file);
    }

    /**
     * Runs on the worker thread. For each frame with a real size it makes an ARGB bitmap, lets the
     * native side copy that channel's frame into it, and saves a JPEG under images/ plus a date
     * folder. The name is built from the device name, the channel and a yyyyMMddHHmmss time. Each
     * saved file sends a progress message and stores a 480x270 thumbnail. The final message
     * carries the success count in arg1 and no object.
     */
    private void captureTaskWorker(Message message) {

        final Context context = getBaseContext();
        if (context == null) return;

        final DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            Log.w(TAG, "Failed to capture frame: no device");
            // Early failures still post TASK_CAPTURE, so the main side hears back and can close
            // the progress display.
            startMainTask(TASK_CAPTURE);
            return;
        }

        VideoData[] yuvData = null;
        try {
            yuvData = (VideoData[]) message.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (yuvData == null) {
            Log.w(TAG, "Failed to capture frame: no frame");
            startMainTask(TASK_CAPTURE);
            return;
        }

        int successCount = 0;
        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        int totalCount = yuvData.length;
        for (VideoData data : yuvData) {
            if (data.videoWidth < 1 || data.videoHeight < 1) continue;
            Bitmap bitmap = Bitmap.createBitmap(data.videoWidth, data.videoHeight, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Dra2JniLib.captureFrame(bitmap, data.channel);
                int[] dateTime = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
                String channelString = "ch" + (data.channel + 1);
                String dateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", dateTime[0], dateTime[1], dateTime[2]);
                String fileString = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", dateTime[0], dateTime[1], dateTime[2], dateTime[3], dateTime[4], dateTime[5]);
                String directory = "images/" + dateString + File.separator;
                String captureFileName = directory + IOUtils.getValidFilename("[" + device.name + "] " + channelString + "_" + fileString + ".jpg");
                if (fileHandler.saveBitmapToFile(context, bitmap, captureFileName)) {
                    successCount++;
                    // A count is added only for multi-channel captures; the second of four saved
                    // files gives " (2 / 4)".
                    String appendedText = (totalCount < 2) ? "" : " (" + successCount + " / " + totalCount + ")";
                    startMainTask(TASK_CAPTURE, captureFileName, appendedText);

                    // Create and save thumbnail
                    Bitmap thumbnail = MediaUtils.getScaledImage(bitmap, 480, 270, MediaUtils.RESIZE_IMAGE_STRETCH);
                    if (thumbnail != null) {
                        Database.addThumbnail(captureFileName, thumbnail);
                        thumbnail.recycle();
                    }
                    bitmap.recycle();
                }
            }
        }
        startMainTaskWithArgs(TASK_CAPTURE, successCount, 0, null);
    }

    /**
     * An Object[] of file path and count suffix is a progress update, which relabels the progress
     * and scans the file. A message without one ends the task, reporting success if arg1 is
     * positive.
     */
    private void captureTaskMain(Message message) {
        if (isDestroyed()) return;
        Object[] progressArgs;
        try {
            progressArgs = (Object[]) message.obj;
        } catch (Exception e) {
            progressArgs = null;
            e.printStackTrace();
        }
        if (progressArgs != null) {
            String captureFile = (String) progressArgs[0];
            String captureText = Localization.string("l10n_save_capture_file") + progressArgs[1];
            this.captureText.setText(captureText);
            requestMediaScan(captureFile);
        } else {
            captureProgress.setVisibility(View.GONE);
            if (message.arg1 > 0)
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_image_save_succeed"), Toast.LENGTH_SHORT);
            else
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_image_save_failed"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Copies each non-empty file from the recording directory into images/ plus a date folder
     * through the storage-access handler, prefixing the device name, and stores a 480x270
     * thumbnail made from the video. The directory is then deleted whatever the copy results were,
     * and the count of copied files is reported.
     */
    private void recordingTaskWorker() {
        final Context context = getBaseContext();
        // Returns without any final message when recordPath is already null.
        if (context == null || recordPath == null) return;

        final DeviceInfo device = GlobalVariables.currentDevice();
        String deviceNameString = (device != null)? "[" + device.name + "] " : "";

        int[] dateTime = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        String dateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", dateTime[0], dateTime[1], dateTime[2]);
        String directory = "images/" + dateString;

        final FileHandler fileHandler = GlobalVariables.fileHandler(context);
        File[] files = (new File(recordPath).listFiles());
        int totalFiles = 0, cpyProgress = 0;
        if (files != null) {
            totalFiles = files.length;
            for (File file : files) {
                if (!file.exists() || file.length() <= 0) continue;
                String targetString = IOUtils.getValidFilename(deviceNameString + MediaUtils.getFileName(file.getAbsolutePath()));
                String targetFile = directory + File.separator + targetString;
                if (fileHandler.copyLegacyToSAF(context, file, targetFile)) {
                    cpyProgress++;
                    String progressString = (totalFiles < 2) ? "" : " (" + cpyProgress + " / " + totalFiles + ")";
                    startMainTask(TASK_RECORDING, targetFile, progressString);

                    Bitmap origin = MediaUtils.createVideoThumbnail(file);
                    if (origin == null) Log.w(TAG, "Failed to load thumbnail from file: " + directory);
                    else {
                        Bitmap thumbnail = MediaUtils.getScaledImage(origin, 480, 270, MediaUtils.RESIZE_IMAGE_STRETCH);
                        if (thumbnail == null) Log.w(TAG, "Failed to scale thumbnail");
                        else Database.addThumbnail(targetFile, thumbnail);
                    }
                }
            }
        }
        IOUtils.deleteDirectory(recordPath);
        startMainTaskWithArgs(TASK_RECORDING, cpyProgress, 0, null);
    }

    /**
     * The final message clears recordPath and allows timeline search again, ending the recording
     * begun in startRecording.
     */
    private void recordingTaskMain(Message message) {

        if (isDestroyed()) return;
        Object[] progressArgs;
        try {
            progressArgs = (Object[]) message.obj;
        } catch (Exception e) {
            progressArgs = null;
            e.printStackTrace();
        }
        if (progressArgs != null) {
            String captureFile = (String) progressArgs[0];
            String captureText = Localization.string("l10n_save_record_file") + progressArgs[1];
            recordingText.setText(captureText);
            requestMediaScan(captureFile);

        } else {
            recordingProgress.setVisibility(View.GONE);
            recordButton.setSelected(false);
            overlayButton.selectUpperButton(MENU_ID_RECORD, false);
            timelineView.isAllowSearch = true;
            if (message.arg1 > 0)
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_succeed_to_record"), Toast.LENGTH_SHORT);
            else
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_failed_to_record"), Toast.LENGTH_SHORT);
            recordPath = null;
            if (isDestroyed()) finish();    // Destroyed while saving
        }
    }

    /**
     * Device connection and stream event listener
     */
    private class DraUtilListener implements OnDraListener {
        /**
         * Most callbacks here first ignore events for any device other than the current one,
         * matched by uuid. Connecting resets the speed to 1x, shows progress and disables the
         * buttons. It also zeroes reconnectCount, so a failure reported after it finds no retries
         * left.
         */
        @Override
        public void onConnecting(DeviceInfo device) {
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "[CONN - EXT] " + device.name + " device connecting");
                Log.v(TAG, " - Magic IP: " + device.magicIp);
                Log.v(TAG, " - PublicIP: " + device.publicIp + " : " + device.publicPort);
                Log.v(TAG, " - Local IP: " + device.localIp + " : " + device.localPort);
            }
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Connecting] Device not matched, ignore");
                return;
            }
            playrate = 1;
            updateDivideButtons();
            updatePlayControlButton();

            GlobalVariables.currentDevice(device);
            connectionProgress.setVisibility(View.VISIBLE);
            reconnectCount = 0;
            renderView.isEnablePOS = device.isShowPos;
            updateButtonState(false);
            hideConnectMessages();
            upperText.setText(device.name);
        }

        @Override
        public void onConnected(DeviceInfo device) {
            if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - EXT] " + device.name + " device connected");
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Connected] Device not matched, ignore");
                return;
            }
            connectionProgress.setVisibility(View.GONE);
            reconnectCount = AUTO_RECONNECT_COUNT;

            if (device.divideType == 0)
                device.divideType = RenderModule.getFitMatrix(device.channelCount());

            if (device.divideType == 1) setHighResViewer(renderView.selectedChannel());
            else if (device.divideType > 1) setClassicViewer(device.divideType);
            else setScrollViewer(-device.divideType);
            updateDivideButtons();

            // A pending playback request opens the calendar instead of streaming. Otherwise the
            // toolbar is rebuilt, playback schedules a timeline refresh after 1 s, and the stream
            // starts.
            if (isPlaybackFlag) {
                isPlaybackFlag = false;
                startMainTask(EVENT_CALENDAR);
            } else {
                if (timestamp != null) {
                    mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
                    mainHandler.sendEmptyMessageDelayed(EVENT_UPDATE_TIMELINE, UPDATE_TIMELINE_INTERVAL_SHORT);
                }
                setMenuOptions(menuState);
                updateButtonState(true);

                startPlayByTimestamp();
                if (isRelayWarning && device.isRelayConnected()) {
                    isRelayWarning = false;
                    String message = Localization.string("l10n_warning_relay");
                    warnDialog = showSimplePopup(Localization.string("l10n_info"), message);
                }
            }
        }

        @Override
        public void onConnectFailed(DeviceInfo device) {
            if (DebugUtils.isDebugMode)
                Log.i(TAG, "[CONN - EXT] " + device.name + " device connect failed");
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Connect failed] Device not matched, ignore");
                return;
            }
            connectionProgress.setVisibility(View.GONE);
            isPlaybackFlag = menuState == MENU_STATE_PLAYBACK;
            String reasonText = device.draReasonText;
            if (device.draReasonCode == 24 || device.draReasonCode == 25 || device.draReasonCode == 26) {
                reasonText = Localization.string("l10n_failed_to_connect_login");
            } else if (reasonText == null || reasonText.isEmpty()) {
                reasonText = Localization.string("l10n_failed_to_connect_device");
            }

            if (reconnectCount > 0) {
                mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT, AUTO_RECONNECT_INTERVAL);
            } else {
                if (NetworkState.isOnline()) {
                    if (warnDialog != null) warnDialog.dismiss();
                    warnDialog = showSimplePopup(Localization.string("l10n_info"), reasonText);
                }
                updateButtonState(false);
                showDisconnectMessage();
                device.tempId = null;
                device.tempPw = null;
            }
        }

        @Override
        public void onDisconnecting(DeviceInfo device) {
            if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - EXT] " + device.name + " device disconnecting");
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Disconnecting] Device not matched, ignore");
                return;
            }
            updateDivideButtons();
            if (recordPath != null) stopRecording();
            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.clear();
            timelineView.invalidate();
            if (renderView.isPTZmode()) setPtzControl(false);
            if (isTalkMode)
                setTalkMode(false);
            alarmButton.setSelected(false);
            overlayButton.selectUpperButton(MENU_ID_ALERT, false);
            updateButtonState(false);

        }

        @Override
        public void onDisconnected(DeviceInfo device) {
            if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - EXT] " + device.name + " device disconnected");
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Disconnected] Device not matched, ignore");
                return;
            }
            if (!device.liveConnected && !device.playConnected) {
                if (checkNetworkForConnection()) {
                    if (!device.isDisconnectionReserved()) {
                        showDisconnectMessage();
                        connectionProgress.setVisibility(View.GONE);
                        if (reconnectCount > 0) {
                            mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT,
                                    AUTO_RECONNECT_INTERVAL);
                        }
                    }
                } else connectionProgress.setVisibility(View.GONE);
            } else {
                Log.w(TAG, "[CONN - EXT] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onDisconnectByError(DeviceInfo device, int error) {
            if (DebugUtils.isDebugMode)
                Log.i(TAG, "[CONN - EXT] " + device.name + " device disconnected by error: " + error);
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Disconnect by error] Device not matched, ignore");
                return;
            }
            if (!device.liveConnected && !device.playConnected) {
                renderView.resetChannelInfo();
                resetButtons();
                connectionProgress.setVisibility(View.GONE);
                showDisconnectMessage();

                if (reconnectCount > 0) {
                    mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT,
                            AUTO_RECONNECT_INTERVAL);
                }
            } else {
                Log.w(TAG, "[CONN - EXT] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onConnectInfoRequested(DeviceInfo device) {
            if (DebugUtils.isDebugMode)
                Log.i(TAG, "[CONN - EXT] " + device.name + " device has no connection info, requested");
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Request connect info] Device not matched, ignore");
                return;
            }
            connectionProgress.setVisibility(View.GONE);
            updateButtonState(false);
            showLoginMenu(device);
        }

        @Override
        public void onAlarmStateChanged(DeviceInfo device) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Alarm] Device not matched, ignore");
                return;
            }
            updateAlarmButtons(false);  // Keep alarm selector
            updateButtonState(true);
        }

        @Override
        public void onPanicStateChanged(DeviceInfo device, boolean isPanicRecord) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Panic] Device not matched, ignore");
                return;
            }
            device.isPanicRecord = isPanicRecord;
            updateButtonState(true);
        }

        @Override
        public void onPushSupport(DeviceInfo device, boolean isSupport) { }

        @Override
        public void onPushTokenSet(DeviceInfo device, String token, boolean isSupport) { }

        @Override
        public void onPushSendModeChanged(DeviceInfo device, boolean isSupport) { }

        @Override
        public void onPushSendModeReceived(DeviceInfo device, PushSettingInfo info) { }

        @Override
        public void onFirmwareVersionUpdated(DeviceInfo device) { }

        /**
         * Playback reached the end, so the state becomes paused and any recording is stopped.
         */
        @Override
        public void onEndOfStream(DeviceInfo device) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[End of stream] Device not matched, ignore");
                return;
            }
            playrate = 0;
            updatePlayControlButton();
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_finish_to_play"), Toast.LENGTH_SHORT);
            if (recordPath != null) stopRecording();
        }

        @Override
        public void onPosTextReceived(DeviceInfo device, boolean isLive, int channel, String posString) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[POS] Device not matched, ignore");
                return;
            }
            if (posString.startsWith("<?xml")) return;
            if (isLive && timestamp == null) renderView.setChannelPOS(channel, posString);
            else if (!isLive && timestamp != null)
                renderView.setChannelPOS(channel, posString);
        }

        @Override
        public void onRecordStateChanged(DeviceInfo device, boolean isRecord) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();

            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v(TAG, "[Record] Device not matched, but...");
            }

            if (!workerHandler.hasMessages(TASK_RECORDING) && !isRecord) {
                startWorkerTask(TASK_RECORDING);
            }
        }

        @Override
        public void onSearchReiEnd(DeviceInfo device) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Search REI] Device not matched, ignore");
                return;
            }
            connectionProgress.setVisibility(View.GONE);
            updateButtonState(true);
            if (calendar != null) {
                calendar.update();
            } else if (recordSelectDialog == null) {
                startPlayByTimestamp();
            }
            RecordData[] tempData = draUtil.readSearchData(currentDevice);
            if (tempData == null) return;

            for (int i = 0; i < tempData.length; i++) {
                RecordData recData = tempData[i];
                timelineView.setRecordData(i, recData.getRecords());
                timelineView.setEventData(i, recData.getEvents());
                timelineView.invalidate();
            }
            if (isToday()) {
                mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
                mainHandler.sendEmptyMessageDelayed(EVENT_UPDATE_TIMELINE, UPDATE_TIMELINE_INTERVAL);
            }
        }

        @Override
        public void onSearchDiEnd(DeviceInfo device) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Search DI] Device not matched, ignore");
                return;
            }
            int[] currentDate = timestamp;
            if (currentDate == null) { // LIVE
                currentDate = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            }
            draUtil.loadSearchDate(currentDevice, currentDate[0], currentDate[1], currentDate[2], playRecordIndex);
        }

        @Override
        public void onVideoLoss(DeviceInfo device, int channelMask) {
            if (isDestroyed()) return;
            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode)
                    Log.v(TAG, "[Video loss] Device not matched, ignore");
                return;
            }
            for (int i = 0; i < renderView.getChannelCount(); i++) {
                if ((1 << i & channelMask) == 0) continue;
                renderView.resetChannelInfo(i);
            }
        }

        @Override
        public void onAudioBackChannelUpdated(DeviceInfo device) {
            updateAudioBackChannelButtons(isABCSelector); // Keep abc selector
            updateButtonState(true);
        }
    }

    /**
     * Receives decoded-frame notices from the native library. Each carries a native pointer, which
     * GlobalVariables maps back to a live or playback device.
     */
    private class DraListener implements Dra2JniLib.DraStreamListener {
        /**
         * Frames from a device that is no longer shown request its disconnection, unless one is
         * already reserved. Frames arriving while menuState is not live are dropped. The first
         * frame clears autoFocusChannel, then that channel's image size and OSD time are updated
         * and only that channel is redrawn.
         */
        @Override
        public void onLiveAv(long unixptr, int year, int month, int day, int hour, int minute, int second, int decodedSize, int videoCh, int osdWidth, int osdHeight, boolean isOsd) {
            DeviceInfo device = GlobalVariables.findLiveDevice(unixptr);
            if (device == null) return;

            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (!device.isDisconnectionLiveReserved()) {
                    if (DebugUtils.isDebugMode)
                        Log.i(TAG, "[Live AV] Device not matched, disconnect");
                    startMainTask(EVENT_DISCONNECT, device);
                }
                return;
            }
            if (menuState != MENU_STATE_LIVE) return;    // Return at module changing

            autoFocusChannel = -1;
            renderView.setChannelYUV(videoCh, osdWidth, osdHeight);
            renderView.setChannelOSD(videoCh, hour, minute, second);
            renderView.requestRender(videoCh);
        }

        @Override
        public void onPlayAv(long unixptr, int year, int month, int day, int hour, int minute, int second, int decodedSize, int videoCh, int osdWidth, int osdHeight, boolean isOsd) {
            DeviceInfo device = GlobalVariables.findPlayDevice(unixptr);
            if (device == null) return;

            final DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (!device.isDisconnectionPlayReserved()) {
                    if (DebugUtils.isDebugMode)
                        Log.i(TAG, "[Play AV] Device not matched, disconnect");
                    startMainTask(EVENT_DISCONNECT, device);
                }
                return;
            }
            if (menuState != MENU_STATE_PLAYBACK) return;
            if (isOsd) {
                if (timestamp == null) {
                    if (DebugUtils.isDebugMode)
                        Log.w(TAG, "Invalid action. timestamp is null.");
                    return;
                } else if (timestamp[0] != year || timestamp[1] != month || timestamp[2] != day) {
                    if (DebugUtils.isDebugMode)
                        Log.w(TAG, String.format(Locale.getDefault(), "Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2], year, month, day));
                    return;
                }

                if (timestamp[5] != second) {
                    timelineView.setPlayTime(hour, minute, second);
                    startMainTask(EVENT_DRAW_TIMELINE);
                }
            }

            autoFocusChannel = -1;
            renderView.setChannelYUV(videoCh, osdWidth, osdHeight);
            renderView.setChannelOSD(videoCh, hour, minute, second);
            renderView.requestRender(videoCh);
        }
    }

    private class OverlayListener implements OverlayButton.OnOverlayListener {
        /**
         * A forced-visible overlay cancels both hide timers so it stays open; otherwise hiding is
         * rescheduled.
         */
        @Override
        public void onAnimationFinished(boolean forceVisible) {
            if (forceVisible) {
                mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
                mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
            } else {
                resetAutoHideEvent();
            }
        }

        @Override
        public void onButtonClicked(View button) {
            Integer id = (Integer) button.getTag();
            if (id != null) controlFunction(id);
        }
    }
}

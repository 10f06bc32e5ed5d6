package com.lanvolio.unixbased.scene.player;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.SlideTouchListener;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OnRenderListener;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;
import com.lanvolio.unixbased.view.module.RenderPTZController;

public class PlayStream extends CommonFragment {
    private DraUtil draUtil = null;
    private int autoFocusChannel = -2;
    private int ptzSpeed = 1;
    private long lastAbcSelected = 0;
    private ViewGroup controlLayer;
    private ViewGroup upperLayer;
    private View handleLayer;
    private SlideTouchListener slideListener;
    private ImageButton toggleButton;
    private CheckBox pinCheckbox;
    private boolean isOverlayVisible = true;
    private HorizontalScrollView divideScroll;
    private ViewGroup divideLayer;
    private ViewGroup ptzFuncLayer;
    private View.OnClickListener classicListener;
    private View.OnClickListener scrollListener;
    private View.OnClickListener alarmListener;
    private View.OnClickListener abcListener;
    private boolean isAlarmSelector = false;
    private boolean isABCSelector = false;
    private String recordPath = null;
    private RenderView renderView;
    private TimelineView timelineView;

    private void initRenderer(ViewGroup root) {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences pref = Preference.getPreference(context);
        int scaleType = pref.getInt("viewerScaleType", 3);
        int backgroundColor = pref.getInt("viewerBackgroundColor", 0xffe7f2fe);
        int osdColor = pref.getInt("viewerOsdColor", 0xffffffff);
        int posColor = pref.getInt("viewerPosColor", 0xffffffff);
        int posSize = pref.getInt("viewerPosSize", 70);
        boolean letterBox = pref.getBoolean("viewerOsdLetterBox", false);
        boolean is24hCalendar = pref.getBoolean("show24hForCalendar", true);

        RenderModule renderModule = new RenderModuleClassic();
        renderModule.setOsdLetterBox(letterBox);

        renderView = root.findViewById(R.id.renderview);
        renderView.setRenderModule(renderModule);
        renderView.setScaleType(scaleType);
        renderView.setBackgroundColor(backgroundColor);
        renderView.setOsdColor(osdColor);
        renderView.setPosColor(posColor);
        renderView.setPosSize(posSize);
        renderView.is24hTimestamp = is24hCalendar;
        renderView.setOnRenderListener(new OnRenderListener(getActivity()) {
            @Override
            public void onClicked(int x, int y, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                // Audio is moved to the clicked channel only when a channel was hit, the device
                // already has an audio channel (-1 means none or no device), and the channel
                // differs from the current one.
                if (sortedIndex > -1 && audioChannel > -1 && audioChannel != sortedIndex) {
                    draUtil.setAudioChannel(deviceInfo, sortedIndex);
                }

                loadPtzSpeed(sortedIndex);

                if (pinCheckbox.isChecked())
                    setOverlayMenuVisibility(true);
                else
                    showOverlayMenu(true);
            }

            @Override
            public void onDoubleClicked(int x, int y, int videoIndex) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "Double clicked, change view: " + videoIndex);
                // -2 is the same value the field starts with; it is reset before the view changes.
                autoFocusChannel = -2;
                // A double click toggles between the single high-res channel and the classic grid;
                // -1 is passed when leaving high-res mode.
                if (renderView.isHighResMode()) {
                    setHighResViewer(-1, true);
                } else {
                    setHighResViewer(videoIndex, true);
                }
                updateStream();
            }

            @Override
            public void onLongClicked(int x, int y, int sortedIndex) {
                showOverlayMenu(!isOverlayVisible);
            }

            @Override
            public void onFling(boolean isNext) {
                if (recordPath != null) stopRecording();

                if (renderView == null) {
                    Log.e("3R_Player", "Fling, no renderView: ASSERT!");
                    return;
                }

                if (renderView.isHighResMode()) {
                    // Wraps around the ends of the channel list; with 4 channels, going back from
                    // 0 gives 3 and going forward from 3 gives 0.
                    int nextIndex = renderView.selectedIndex + (isNext ? 1 : -1);

                    if (nextIndex < 0) {
                        nextIndex = renderView.getChannelCount() - 1;
                    } else if (nextIndex >= renderView.getChannelCount()) {
                        nextIndex = 0;
                    }

                    // Stops without changing the selection when no video exists at the wrapped
                    // index, so selectedIndex never points at an empty slot.
                    if (renderView.videoBySortedIndex(nextIndex) == null) {
                        return;
                    }

                    renderView.selectedIndex = nextIndex;

                    DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                    int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                    int sortedChannel = renderView.selectedChannel();
                    if (sortedChannel > -1 && audioChannel > -1 && audioChannel != sortedChannel) {
                        draUtil.setAudioChannel(deviceInfo, sortedChannel);
                    }

                    loadPtzSpeed(sortedChannel);
                    setHighResViewer(sortedChannel, true);
                    updateStream();
                    if (DebugUtils.isDebugMode) Log.v("3R_Player", "Fling, change channel");
                }
            }

            @Override
            public void onPageChanged(int visibleChannelBits) {
                if (recordPath != null) {
                    // Recording stops only when none of the channels shown by the timeline remain
                    // in the new visible bit set.
                    if ((timelineView.visibleChannel & visibleChannelBits) == 0) {
                        stopRecording();
                    }
                }
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                int sortedChannel = renderView.selectedChannel();
                if (sortedChannel > -1 && audioChannel > -1 && audioChannel != sortedChannel) {
                    draUtil.setAudioChannel(deviceInfo, sortedChannel);
                }
                // Visible channels are sent to the device as a bit mask, one bit per channel.
                draUtil.setVisibleChannel(deviceInfo, 0, visibleChannelBits);

                timelineView.visibleChannel = visibleChannelBits;
                // Message 58373 is started after the timeline mask is updated, so it sees the new
                // visible channels.
                startMainTask(58373);
            }

            @Override
            public void onHighResRequested() {
                setHighResViewer(renderView.selectedChannel(), true);
                updateStream();
            }

            @Override
            public void onLowResRequested() {
                setClassicViewer(2);
                updateStream();
            }

            @Override
            public void onSortChanged(byte[] sort) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                if (deviceInfo == null) return;
                renderView.getSort(deviceInfo);
                Database.updateChannelInfo(deviceInfo);
            }

            @Override
            public void onColumnCountChanged(int resource) {
                updateDivideButtons();

                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                if (deviceInfo == null) return;

                RenderModule renderModule = renderView.getRenderModule();
                int divideType = resource;

                // Scroll layouts are stored as negative divide types and the high-res layout
                // always as 1, so one field can tell the three layouts apart; for example 4
                // columns in scroll mode is saved as -4.
                if (renderModule instanceof RenderModuleScroll) {
                    divideType = -divideType;
                }
                if (renderModule instanceof RenderModuleHighRes) {
                    divideType = 1;
                }
                // Skips the database write when the stored layout has not changed.
                if (divideType == deviceInfo.divideType) return;

                deviceInfo.divideType = divideType;
                Database.updateChannelInfo(deviceInfo);
            }

            @Override
            public void onPanTilt(int action, float gradientX, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                // Maps the render view's pan/tilt action codes to the device's PTZ command codes;
                // any code not listed sends 100 with speed 0, the same command used to stop PTZ.
                switch (action) {
                    case 1:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 2, ptzSpeed);
                        break;
                    case 2:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 3, ptzSpeed);
                        break;
                    case 4:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 0, ptzSpeed);
                        break;
                    case 5:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 10, ptzSpeed);
                        break;
                    case 6:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 12, ptzSpeed);
                        break;
                    case 8:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 1, ptzSpeed);
                        break;
                    case 9:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 11, ptzSpeed);
                        break;
                    case 10:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 13, ptzSpeed);
                        break;
                    default:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 100, 0);
                }
            }

            @Override
            public void onZoomInOut(int action, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                // Actions 16 and 32 zoom at a fixed speed of 1; anything else sends the stop
                // command.
                switch (action) {
                    case 16:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 4, 1);
                        break;
                    case 32:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 5, 1);
                        break;
                    default:
                        draUtil.ptzControl(deviceInfo, sortedIndex, 100, 0);
                }
            }
            @Override
            public void onPtzStopped(int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                draUtil.ptzControl(deviceInfo, sortedIndex, 100, 0);
            }
        });

        RenderPTZController ptzModule = new RenderPTZController();
        ptzModule.prepare(context);
        renderView.setPtzModule(ptzModule);

        renderView.fakeRenderYUVs = GlobalVariables.getFakeImages();

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth = 0;
            int lastHeight = 0;
            boolean firstPin = true;

            @Override
            public void onGlobalLayout() {
                // Work runs only when the control layer's size has changed, so repeated layout
                // passes at the same size do nothing.
                if (lastWidth != controlLayer.getWidth() || lastHeight != controlLayer.getHeight()) {
                    if (slideListener != null) {
                        // The slide can move the control layer by its height minus the handle's
                        // height, which leaves the handle visible when the layer is slid away.
                        slideListener.setTranslateBoundary(controlLayer.getHeight() - handleLayer.getHeight());
                    }
                    lastWidth = controlLayer.getWidth();
                    lastHeight = controlLayer.getHeight();
                    renderView.requestRender();

                    // The saved pinned-but-closed state is applied once, on the first size change,
                    // after the layer has a measured height to slide by.
                    if (firstPin) {
                        firstPin = false;
                        Context context = getContext();
                        // The return only leaves this callback; lastWidth and lastHeight are
                        // already updated, so the next pass will not retry the saved state.
                        if (context == null) return;

                        SharedPreferences pref = Preference.getPreference(context);
                        boolean isPinned = pref.getBoolean("playControlPin", false);
                        boolean isOpened = pref.getBoolean("playControlOpen", true);
                        // The menu is hidden at start only when it was pinned closed and is still
                        // visible.
                        if (isPinned && !isOpened && isOverlayVisible) {
                            showOverlayMenu(false);
                        }
                    }
                }
            }
        });
    }

    private void initSelector(ViewGroup root) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        SharedPreferences pref = Preference.getPreference(activity);
        boolean isPinned = pref.getBoolean("playControlPin", false);
        boolean isOpened = pref.getBoolean("playControlOpen", true);

        toggleButton = root.findViewById(R.id.menu_raise_down_btn);
        toggleButton.setSelected(isOpened);
        toggleButton.setOnClickListener(view -> showOverlayMenu(!isOverlayVisible));

        pinCheckbox = root.findViewById(R.id.menu_lock_checkbox);
        pinCheckbox.setChecked(isPinned);
        pinCheckbox.setOnCheckedChangeListener((compoundButton, pined) -> {
            // The pin state is saved as soon as it changes, and the auto-hide timer is restarted
            // to match the new state.
            pref.edit().putBoolean("playControlPin", pined).apply();
            resetAutoHideEvent();
        });

        upperLayer = root.findViewById(R.id.upper_control_layer);
        controlLayer = root.findViewById(R.id.bottom_control_layer);
        controlLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int height = 0;
            @Override
            public void onGlobalLayout() {
                // Re-places the overlay and applies its current visibility every time the control
                // layer's height changes, because the hidden position depends on that height.
                if (height != controlLayer.getHeight()) {
                    height = controlLayer.getHeight();
                    relocateOverlayMenu();
                    showOverlayMenu(isOverlayVisible);
                }
            }
        });

        slideListener = new SlideTouchListener(activity);
        slideListener.setSlideDirection(true);
        slideListener.setSlideTarget(controlLayer);
        slideListener.setOnSlideListener(new SlideTouchListener.OnSlideListener() {
            @Override
            public void onClicked(boolean isToUp) {if (!isToUp) resetAutoHideEvent();}
            @Override
            public void onStarted() {timelineView.invalidate();}
        });

        handleLayer = root.findViewById(R.id.bottom_menu_handle_layer);
    }

    private void initDivideButton(ViewGroup root) {
        divideScroll = root.findViewById(R.id.divide_scroll_view);
        // The scroll-change listener is only attached on API levels above 22, where
        // View.setOnScrollChangeListener exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            divideScroll.setOnScrollChangeListener((v, x, y, ox, oy) -> resetAutoHideEvent());
        }
        divideLayer = root.findViewById(R.id.divide_button_layer);
        ptzFuncLayer = root.findViewById(R.id.ptz_function_layer);

        classicListener = view -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !(deviceInfo.liveConnected || deviceInfo.playConnected)) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Each divide button's tag holds its column count as an Integer; a tag of 1 means the
            // single-channel high-res view.
            int columns = (int) view.getTag();
            resetAutoHideEvent();
            // Layout changes are ignored while PTZ mode is active.
            if (renderView.isPTZmode()) return;

            // Recording is stopped before the layout changes.
            if (recordPath != null) stopRecording();

            RenderModule renderModule = renderView.getRenderModule();
            if (renderModule == null) return;

            int currentDivide = renderModule.getColumnCount();
            boolean isHighResMode = renderModule instanceof RenderModuleHighRes;
            if (columns == 1) {
                setHighResViewer(renderView.selectedChannel(), true);
            } else {
                setClassicViewer(columns);
            }
            updateStream();
        };

        scrollListener = view -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !(deviceInfo.liveConnected || deviceInfo.playConnected)) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            int columns = (int) view.getTag();
            resetAutoHideEvent();
            if (renderView.isPTZmode()) return;

            RenderModule renderModule = renderView.getRenderModule();
            if (renderModule == null) return;

            int currentDivide = renderModule.getColumnCount();
            boolean isHighResMode = renderModule instanceof RenderModuleHighRes;
            // Does nothing when the requested column count is already shown; high-res mode counts
            // as 1 column.
            if ((isHighResMode ? 1 : currentDivide) == columns) return;

            setScrollViewer(columns);
            updateStream();
        };

        alarmListener = view -> {
            int channel = (int) view.getTag();
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();

            if (deviceInfo == null || !deviceInfo.liveConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // One bit per channel in alarmFlag; channel 3 gives mask 8 (binary 1000), so the
            // channel tag must be between 0 and 30 to stay within a positive int.
            int on = 1 << channel;
            int currentOn = deviceInfo.alarmFlag & on;
            // The device is told the new state (on when the bit was clear) before the local flag
            // is changed, so currentOn still holds the state from before the tap.
            draUtil.setAlarm(deviceInfo, on, currentOn == 0);

            if (currentOn == 0) {
                deviceInfo.alarmFlag|= on;
            } else {
                // XOR is only reached when the bit is already set, so here it always clears that
                // bit.
                deviceInfo.alarmFlag^= on;
            }

            updateAlarmButtons(isAlarmSelector);
        };

        abcListener = view -> {
            int channel = (int) view.getTag();
            resetAutoHideEvent();

            // Rejects a tap that lands within 900 ms of the last accepted selection, because 100
            // is added before comparing with 1000; for example a tap 950 ms later gives 950 + 100
            // = 1050 and passes, while one at 900 ms gives 1000 and is dropped.
            if (System.currentTimeMillis() - lastAbcSelected + 100 <= 1000) {
                Log.v("3R_Player", "Audio back channel select protected");
                return;
            }

            DeviceInfo deviceInfo = GlobalVariables.currentDevice();

            if (deviceInfo == null || !deviceInfo.liveConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // The timestamp is only updated once the device is confirmed live-connected, so a tap
            // on a disconnected device does not start a new protection window.
            lastAbcSelected = System.currentTimeMillis();
            updateAudioBackChannelButtons(isABCSelector && deviceInfo.availableAudioBackChannel != 0);
            // Message 34048 is posted 1000 ms after an accepted selection, which matches the
            // protection window checked above.
            mainHandler.sendEmptyMessageDelayed(34048, 1000);

            // Tapping the channel that is already the audio back channel removes it; any other
            // channel replaces it.
            if (deviceInfo.currentAudioBackChannel != channel)
                draUtil.setAudioBackChannel(deviceInfo, channel);
            else
                draUtil.removeAudioBackChannel(deviceInfo, channel);
        };
        updateDivideButtons();
    }

}

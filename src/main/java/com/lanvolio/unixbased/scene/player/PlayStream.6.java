package com.lanvolio.unixbased.scene.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.scene.setting.SettingToolbarButton;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.MenuItem;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.MenuSortUtils;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlayStream extends CommonFragment {
    private View handleLayer;
    private ViewGroup upperLayer;
    private ViewGroup controlLayer;
    private RenderView renderView;
    private View ptzLayer;
    private ViewGroup timelineLayer;
    private TimelineView timelineView;
    private ViewGroup disconnectMessage;

    private OverlayButton overlayButton;
    private Button ptzButton;
    private Button speakerButton;
    private Button talkButton;
    private Button viewTypeButton;
    private Button recordButton;
    private Button alarmButton;
    private Button panicButton = null;
    private Button posButton;
    private Button osdButton;
    private Button captureButton;
    private Button iFrameButton;
    private Button abcButton;
    private ViewGroup buttonLayer;

    private Button ptzZoomButton;
    private Button ptzFocusButton;
    private Button ptzIrisButton;
    private Button ptzSpeedButton;
    private Button ptzPresetButton;
    private Button ptzOnePushButton;
    private Button ptzMenuButton;
    private Button ptzReturnButton;

    private Button calendarButton;
    private ImageButton playFR;
    private ImageButton playREW;
    private ImageButton playPAUSE;
    private ImageButton playPLAY;
    private ImageButton playFF;

    private AlertDialog warnDialog = null;
    private final AudioReader audioReader = new AudioReader();
    private DraUtil draUtil = null;
    private PlayCalendar calendar = null;
    private int reconnectCount = 0;

    private int menuState = -1;     // 0 live options state, otherwise play options state
    private int ptzMenuState = -1;
    private int[] timestamp = null;
    private int playRecordIndex = 0;

    private long lastTalkDisabled = 0;
    private float playrate = 1f;
    private boolean isOverlayVisible = true;
    private boolean isTalkMode = false;
    private boolean isStreamPlayed = false;
    private String recordPath = null;

    private void setPtzControl(boolean enable) {
        // PTZ is only allowed on the live stream; while a playback timestamp is set the view is
        // forced out of PTZ mode whatever enable says.
        renderView.setPTZmode(timestamp == null && enable);
        ptzMenuState = -1;

        if (renderView.isPTZmode()) {
            // PTZ needs the selected channel in high-resolution view, so the viewer is switched
            // and the stream refreshed before the scale is reset.
            if (!renderView.isHighResMode()) {
                setHighResViewer(renderView.selectedChannel(), true);
                updateStream();
            }
            renderView.setToMinScale();
            ptzLayer.setAlpha(1);
            ptzLayer.setVisibility(View.VISIBLE);
            // The PTZ layer is shown fully opaque and fades to transparent over two seconds,
            // leaving it VISIBLE but invisible so it can still take touches.
            ptzLayer.animate()
                    .setDuration(2000L)
                    .setInterpolator(new AccelerateInterpolator())
                    .alpha(0)
                    .start();
        } else {
            DeviceInfo device = GlobalVariables.currentDevice();
            // Leaving PTZ sends one more control command for the selected channel, with 100 and 0
            // as its arguments, before the layer is hidden.
            draUtil.ptzControl(device, renderView.selectedChannel(), 100, 0);
            ptzLayer.setVisibility(View.GONE);
        }
        // The menu lists depend on isPTZmode, so buttons are rebuilt only after the mode has been
        // set above.
        updatePtzButtons(-1);
        updateDivideButtons();
        updateControlButtons();
        // This reads the mode back from the render view rather than using enable, since a playback
        // timestamp may have forced it off.
        ptzButton.setSelected(renderView.isPTZmode());
        renderView.requestRender();
    }

    private void setVisiblePos(boolean visibility) {
        renderView.isEnablePOS = visibility;
        renderView.requestRender();
        posButton.setSelected(visibility);
        overlayButton.selectUpperButton(11, visibility);
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo != null) {
            deviceInfo.isShowPos = visibility;
            Database.updateChannelInfo(deviceInfo);
        }
    }

    private void setTalkMode(boolean enable) {
        isTalkMode = enable;
        if (enable) {
            updateDivideButtons();
            // Microphone capture runs with 8000 and 1024 as its arguments; each completed buffer
            // is sent at once as talk data for the currently selected channel.
            audioReader.startReader(8000, 1024, new AudioReader.Listener() {
                @Override
                public void onReadError(int errorCode) {
                    Log.e("3R_Player", "Audio read error: "+errorCode);
                }

                @Override
                public void onReadComplete(byte[] audio, int length) {
                    DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                    // The device is looked up again on every buffer, so audio goes to whichever
                    // device is current when the read completes.
                    draUtil.sendTalkProtocolData(deviceInfo, renderView.selectedChannel(), audio, length);
                }
            });
        } else {
            audioReader.stopReader();
        }
        talkButton.setSelected(isTalkMode);
        if (abcButton != null) {
            // Talk and the audio back channel exclude each other, so the ABC button is
            // re-evaluated whenever talk mode changes.
            abcButton.setEnabled(isAbcEnabled(true));
        }
    }

    private void setSpeaker(int channel) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            return;
        }

        draUtil.setAudioChannel(device, channel);
        // An audioChannel of -1 or below means no speaker channel is active; this reads the value
        // after setAudioChannel has updated the device.
        boolean toggle = device.audioChannel > -1;
        speakerButton.setSelected(toggle);
        overlayButton.selectUpperButton(3, toggle);
    }

    private void setPanic(boolean enable) {
        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.setPanicRecord(device, enable);
        if (panicButton != null) {
            panicButton.setSelected(enable);
        }
    }

    private void setIFrame(boolean enable) {
        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.setIFrame(device, enable);
        iFrameButton.setSelected(enable);
        overlayButton.selectUpperButton(8, enable);
    }

    private void showCalendar() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (calendar != null) {
            // A calendar is already open.
            return;
        }
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null && device.playConnected) {
            // This aliases the timestamp field, so getPlayTimestamp writes the timeline's current
            // position into that same array before it is handed to the calendar.
            int[] startTimestamp = timestamp;
            if (startTimestamp != null) {
                timelineView.getPlayTimestamp(startTimestamp);
            }
            if (startTimestamp == null) {
                // With no playback position yet, the calendar opens on the current date and time.
                startTimestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            }

            // Any running recording is stopped and the stream dropped before the calendar opens,
            // so nothing records or plays while a date is chosen.
            if (recordPath != null) {
                stopRecording();
            }
            draUtil.stopStream(device);
            setPtzControl(false);

            calendar = new PlayCalendar(activity, startTimestamp, new PlayCalendar.OnDateSelectListener() {
                @Override
                public void onDateSelected(int[] timestamps, final int count) {
                    // If the fragment was destroyed while the calendar was open, it is only
                    // released with no activity and nothing else is touched.
                    if (isDestroyed) {
                        calendar.release(null);
                        calendar = null;
                        return;
                    }
                    // A count below 1 means the chosen date has no recordings; the calendar stays
                    // open so another date can be picked.
                    if (count < 1) {
                        centerToast(Localization.string("l10n_no_record_data"), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (timestamps != null) {
                        timestamp = timestamps;
                        playRecordIndex = 0;
                        playrate = 1f;

                        // Several recordings for one moment need the user to choose one; with a
                        // single recording playback starts at once.
                        if (count > 1) {
                            showRecordSelectPopup(count);
                        } else {
                            changePlaybackDate();
                        }
                    } else {
                        // A null timestamps array with a positive count restarts playback at the
                        // existing position instead of a new date.
                        startPlayByTimestamp();
                    }

                    final DeviceInfo currentDevice = GlobalVariables.currentDevice();
                    if (currentDevice != null && currentDevice.isRelayConnected()) {
                        showRelayConnectionWarning();
                    } else {
                        // Without a relay connection, any pending message 22016 is dropped.
                        mainHandler.removeMessages(22016);
                    }
                    // The calendar is released and cleared last, after playback has been started,
                    // which also allows showCalendar to open a new one.
                    calendar.release(getActivity());
                    calendar = null;
                }

                @Override
                public void onCancelled() {
                    if (isDestroyed) {
                        calendar.release(null);
                        calendar = null;
                        return;
                    }
                    // Cancelling before any stream has ever played leaves the player screen;
                    // otherwise playback resumes where it was.
                    if (!isStreamPlayed) {
                        // On this path the calendar is not released or cleared here.
                        popFragment();
                    } else {
                        startPlayByTimestamp();
                        calendar.release(getActivity());
                        calendar = null;
                    }
                }
            });
        } else {
            Log.v("3R_Player", "Device not connected?");
        }
    }

    private void updateCalendar() {
        String selectedDate;
        if (timestamp == null) {
            int[] date = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            // Shows the year on one line and month-day below, e.g. 2024 then 03-07; elements 0 to
            // 2 of the split date are year, month and day.
            selectedDate= String.format(Locale.getDefault(), "%04d\n%02d-%02d", date[0], date[1], date[2]);
        } else {
            selectedDate = String.format(Locale.getDefault(), "%04d\n%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
        }
        calendarButton.setText(selectedDate);
    }

    private boolean checkNetworkForConnection() {
        if (NetworkState.isOffline()) {
            centerToast(Localization.string("l10n_network_disconnected"), Toast.LENGTH_SHORT);
            showDisconnectMessage();
            return false;
        }
        return true;
    }

    /**
     * Switching to a device other than the current one disconnects the current one first and
     * resets the reconnect counter.
     */
    private void checkNetworkAndConnection(DeviceInfo info, boolean initLiveStream, boolean initPlayStream) {
        if (checkNetworkForConnection()) {
            hideConnectMessages();
            DeviceInfo current = GlobalVariables.currentDevice();
            if (current != null &&
                    info != null &&
                    current.uuid != null &&
                    !current.uuid.equals(info.uuid)) {
                reconnectCount = 0;
                draUtil.disconnectDevice(current);
            }
            if (info == null) {
                return;
            }
            // A connection is only started for a stream that was asked for and is not yet
            // connected.
            if (((initLiveStream && !info.liveConnected) || (initPlayStream && !info.playConnected))) {
                // Extra device data is loaded from the database once, before the first connect.
                if (!info.isDataLoaded)
                    Database.getAdditionalInfo(info);
                draUtil.connectDevice(info, initLiveStream, initPlayStream);
            }
        }
    }

    private void showLoginMenu(DeviceInfo info) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View contentView = View.inflate(context, R.layout.popup_login, null);
        final EditText id = contentView.findViewById(R.id.id_input);
        final EditText pw = contentView.findViewById(R.id.pw_input);
        id.setHint(Localization.string("l10n_id"));
        pw.setHint(Localization.string("l10n_password"));

        if (warnDialog != null) {
            warnDialog.dismiss();
        }
        warnDialog = new AlertDialog.Builder(getActivity())
                .setTitle(info.name)
                .setMessage(Localization.string("l10n_input_id_and_password"))
                .setView(contentView)
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    // The typed credentials are kept as temporary values on the device and
                    // encrypted in place when the device uses encryption.
                    info.tempId = id.getText().toString();
                    info.tempPw = pw.getText().toString();
                    if (info.isEncrypt) {
                        info.encryptTemporaryIdPass();
                    }
                    // A fresh login restarts the reconnect counting.
                    reconnectCount = 0;

                    // Connect live stream without a playback timestamp, playback stream otherwise.
                    int[] playTimestamp = timestamp;
                    checkNetworkAndConnection(info, playTimestamp == null, playTimestamp != null);
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    showDisconnectMessage();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void showDisconnectMessage() {
        // Clearing the channel counts empties both the video grid and the timeline while the
        // device is unreachable.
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
     * Builds the candidate buttons for the current mode: PTZ controls while PTZ is on, live
     * options when menuState is 0, playback options when it is 1, and an empty list otherwise or
     * without a current device.
     */
    private List<MenuItem> controlButtonList() {
        List<MenuItem> buttonList = new ArrayList<>();
        DeviceInfo info = GlobalVariables.currentDevice();
        if (info == null) {
            Log.v("3R_Player", "No device info");
        } else if (renderView.isPTZmode()) {
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_control"), 2, renderView.isPTZmode()));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_zoom"), 13));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_focus"), 14));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_iris"), 15));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_speed"), 16));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_preset"), 17));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_one_push"), 18));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_menu"), 19));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_return"), 20));
        } else if (menuState == 0) {
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_control"), 2, renderView.isPTZmode()));
            buttonList.add(new MenuItem(Localization.string("l10n_speaker"), 3));
            buttonList.add(new MenuItem(Localization.string("l10n_talk"), 4));
            buttonList.add(new MenuItem(Localization.string("l10n_osd"), 5));
            buttonList.add(new MenuItem(Localization.string("l10n_capture"), 6));
            buttonList.add(new MenuItem(Localization.string("l10n_record"), 7, recordPath != null));
            buttonList.add(new MenuItem(Localization.string("l10n_iframe"), 8, info.isIFrameMode));
            buttonList.add(new MenuItem(Localization.string("l10n_alarm"), 9, info.alarmFlag != 0));
            // Scale type 3 is treated as the stretched view for the stretch button.
            buttonList.add(new MenuItem(Localization.string("l10n_stretch"), 22, renderView.scaleType() == 3));
            buttonList.add(new MenuItem(Localization.string("l10n_panic"), 10, info.isPanicRecord));
            buttonList.add(new MenuItem(Localization.string("l10n_pos"), 11, renderView.isEnablePOS));
        } else if (menuState == 1) {
            buttonList.add(new MenuItem(Localization.string("l10n_speaker"), 3));
            buttonList.add(new MenuItem(Localization.string("l10n_osd"), 5));
            buttonList.add(new MenuItem(Localization.string("l10n_capture"), 6));
            buttonList.add(new MenuItem(Localization.string("l10n_stretch"), 22, renderView.scaleType() == 3));
            buttonList.add(new MenuItem(Localization.string("l10n_iframe"), 8, info.isIFrameMode));
            buttonList.add(new MenuItem(Localization.string("l10n_pos"), 11, renderView.isEnablePOS));
        }
        return buttonList;
    }

    private void updateControlButtons() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Live and playback toolbars keep their own user-defined order and hidden count, chosen by
        // menuState.
        SharedPreferences preference = Preference.getPreference(context);
        List<Integer> order;
        int hideCount;
        String title;
        if (menuState == 0) {
            order = SettingToolbarButton.getLiveOptionSortOrder(preference);
            hideCount = SettingToolbarButton.getLiveOptionHideCount(preference);
            title = "liveOption";
        } else {
            order = SettingToolbarButton.getPlayOptionSortOrder(preference);
            hideCount = SettingToolbarButton.getPlayOptionHideCount(preference);
            title = "playOption";
        }

        MenuSortUtils menuSortUtils = new MenuSortUtils(title);
        menuSortUtils.setList(controlButtonList());
        menuSortUtils.sort(order, hideCount);

        List<Integer> visibleIds = menuSortUtils.getVisibleIds();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Buttons are detached and re-added in sorted order; a view already attached elsewhere
        // cannot be added here.
        buttonLayer.removeAllViews();
        for (int menuId : visibleIds) {
            Button item = null;
            switch (menuId) {
                case 2:
                    item = ptzButton;
                    break;
                case 3:
                    item = speakerButton;
                    break;
                case 4:
                    item = talkButton;
                    break;
                case 5:
                    item = osdButton;
                    break;
                case 6:
                    item = captureButton;
                    break;
                case 7:
                    item = recordButton;
                    break;
                case 8:
                    item = iFrameButton;
                    break;
                case 10:
                    item = panicButton;
                    break;
                case 11:
                    item = posButton;
                    break;
                case 9:
                    item = alarmButton;
                    break;
                case 22:
                    item = viewTypeButton;
                    break;
                case 23:
                    item = abcButton;
                    break;
                case 19:
                    item = ptzMenuButton;
                    break;
                case 20:
                    item = ptzReturnButton;
                    break;
                case 13:
                    item = ptzZoomButton;
                    break;
                case 14:
                    item = ptzFocusButton;
                    break;
                case 15:
                    item = ptzIrisButton;
                    break;
                case 16:
                    item = ptzSpeedButton;
                    break;
                case 17:
                    item = ptzPresetButton;
                    break;
                case 18:
                    item = ptzOnePushButton;
                    break;
            }
            // Ids with no matching button, or a button that is null, are skipped.
            if (item != null) {
                buttonLayer.addView(item, params);
            }
        }
    }

    private boolean isAbcEnabled(boolean deviceConnected) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            return false;
        }
        // The audio back channel needs a connected device, talk mode off, device support above
        // zero and a nonzero available channel.
        return deviceConnected && !isTalkMode && device.supportAudioBackChannel > 0 && device.availableAudioBackChannel != 0;
    }

    private void updateButtonState(boolean deviceConnected) {
        DeviceInfo device = GlobalVariables.currentDevice();

        ptzButton.setSelected(renderView.isPTZmode());
        ptzButton.setEnabled(deviceConnected);

        captureButton.setEnabled(deviceConnected);

        recordButton.setSelected(recordPath != null);
        recordButton.setEnabled(deviceConnected);

        alarmButton.setSelected(device != null && device.alarmFlag != 0);
        alarmButton.setEnabled(deviceConnected);

        viewTypeButton.setSelected(renderView.scaleType() == 3);
        viewTypeButton.setEnabled(deviceConnected);

        // Talk stays disabled for a while after it was turned off.
        boolean dropTalk = System.currentTimeMillis() - lastTalkDisabled + 100 > 3000L;
        talkButton.setSelected(isTalkMode);
        talkButton.setEnabled(deviceConnected && dropTalk);

        if (abcButton != null) {
            abcButton.setSelected(device != null && device.isAudioBackChannelActivated());
            abcButton.setEnabled(isAbcEnabled(deviceConnected));
        }

        speakerButton.setSelected(device != null && device.audioChannel > -1);
        speakerButton.setEnabled(deviceConnected);

        if (panicButton != null) {
            panicButton.setSelected(device != null && device.isPanicRecord);
            panicButton.setEnabled(deviceConnected);
        }

        iFrameButton.setSelected(device != null && device.isIFrameMode);
        iFrameButton.setEnabled(deviceConnected);

        posButton.setSelected(renderView.isEnablePOS);
        posButton.setEnabled(deviceConnected);

        osdButton.setSelected(renderView.isDrawOSD);
        osdButton.setEnabled(deviceConnected);

        calendarButton.setEnabled(deviceConnected);
        updateOverlayButtons();
    }

    private void updateOverlayButtons() {
        overlayButton.selectUpperButton(3, speakerButton.isSelected());
        overlayButton.selectUpperButton(5, osdButton.isSelected());
        overlayButton.selectUpperButton(6, captureButton.isSelected());
        overlayButton.selectUpperButton(8, iFrameButton.isSelected());
        overlayButton.selectUpperButton(22, viewTypeButton.isSelected());
        overlayButton.selectUpperButton(11, posButton.isSelected());
    }

    private void updatePlayControlButton() {
        // Rates below -1 mark fast rewind, -1 rewind, 0 pause, 1 normal play and above 1 fast
        // forward; other rates select no button.
        playFR.setSelected(playrate < -1);
        playREW.setSelected(playrate == -1);
        playPAUSE.setSelected(playrate == 0);
        playPLAY.setSelected(playrate == 1);
        playFF.setSelected(playrate > 1);
    }

    private void resetButtons() {
        // Order matters: PTZ and talk are switched off before button states are drawn as
        // disconnected.
        setPtzControl(false);
        setTalkMode(false);
        updateButtonState(false);
    }

    private void setMenuOptions(int position) {
        menuState = position;
        updateControlButtons();
        // The overlay is hidden after the toolbar is rebuilt for the new menu state.
        overlayButton.hide();
    }

    private void relocateOverlayMenu() {
        // Running slide animations are cancelled first so they cannot override the positions set
        // here.
        upperLayer.animate().cancel();
        controlLayer.animate().cancel();
        if (isOverlayVisible) {
            float padding = 0;
            if (timestamp == null) {
                // In live view the timeline is hidden, so the control layer is pushed down by the
                // timeline height.
                padding = timelineLayer.getHeight();
            }
            upperLayer.setTranslationY(0);
            controlLayer.setTranslationY(padding);
        } else {
            upperLayer.setTranslationY(-upperLayer.getHeight());
            // When hidden, the control layer slides down but leaves the handle height showing so
            // it can be dragged back.
            controlLayer.setTranslationY(controlLayer.getHeight() - handleLayer.getHeight());
        }
    }
}

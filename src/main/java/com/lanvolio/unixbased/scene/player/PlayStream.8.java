package com.lanvolio.unixbased.scene.player;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.dra.OnDraListener;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.type.RecordData;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.module.RenderModule;

/**
 * Player fragment that shows live and recorded streams of the current device and reacts to
 * connection callbacks from DraUtil.
 */
public class PlayStream extends CommonFragment {
    private Button alarmButton;

    private ViewGroup connectionProgress;

    private OverlayButton overlayButton;

    private RenderView renderView;

    private TimelineView timelineView;

    private TextView upperText;

    private AlertDialog recordSelectDialog = null;

    private AlertDialog warnDialog = null;

    private DraUtil draUtil = null;

    private PlayCalendar calendar = null;

    private int reconnectCount = 0;

    private int menuState = -1;

    private int[] timestamp = null;

    private int playRecordIndex = 0;

    private float playrate = 1.0F;

    private boolean isABCSelector = false;

    private boolean isTalkMode = false;

    private boolean showCalendarFlag = false;

    private String recordPath = null;

    /**
     * Maps a PTZ menu key to a command code; a positive ptzCommand picks the first code of each
     * pair, zero or negative the second, and any key other than 13 to 15 yields 100.
     */
    private int getPtzMenuCmd(int key, int ptzCommand) {
        switch (key) {
            case 13:
                return ptzCommand > 0 ? 4 : 5;
            case 14:
                return ptzCommand > 0 ? 6 : 7;
            case 15:
                return ptzCommand > 0 ? 8 : 9;
            default:
                return 100;

        }
    }

    @Override
    public int getFragmentId() {
        return 2;
    }

    @Override
    public int getOrientation() {
        return 13;
    }

    /**
     * Every callback that changes the screen first checks that the reporting device has the same
     * uuid as GlobalVariables.currentDevice(), so events from a device the user has already left
     * are dropped.
     */
    private class DraUtilListener implements OnDraListener {
        @Override
        public void onConnecting(final DeviceInfo device) {
            if(DebugUtils.isDebugMode) {
                Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connecting");
                Log.v("3R_Player", " - User addr: " + device.userAddr + " : " + device.userPort);
                Log.v("3R_Player", " - Magic IP : " + device.magicIp);
                Log.v("3R_Player", " - Public IP: " + device.publicIp + " : " + device.publicPort);
                Log.v("3R_Player", " - Local IP : " + device.localIp + " : " + device.localPort);
            }

            // Unlike the other view-changing callbacks, this one runs without an isDestroyed check
            // before touching the views.
            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connecting] Device not matched, ignore");
                return;
            }

            // A new connection always starts at normal speed; playrate 0 means stopped, as set at
            // end of stream.
            playrate = 1.0f;
            updateDivideButtons();
            updatePlayControlButton();
            // Stores the callback's instance as the current device, so later uuid checks compare
            // against this object.
            GlobalVariables.currentDevice(device);
            connectionProgress.setVisibility(View.VISIBLE);
            renderView.isEnablePOS = device.isShowPos;
            updateButtonState(false);
            hideConnectMessages();
            upperText.setText(device.name);
            titleText.setText(device.name);
        }

        @Override
        public void onConnected(final DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connected");
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connected] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            // A successful connection refills the retry budget that the failure and disconnect
            // paths test before posting message 58375.
            reconnectCount = 5;
            Database.updateConnectionInfo(device);

            // setup viewer
            if (device.divideType == 0) device.divideType = RenderModule.getFitMatrix(device.channelCount());
            // divideType 1 is the single high resolution view, values above 1 are classic grids,
            // and negative values are scroll layouts whose size is the negated value, e.g. -4
            // gives setScrollViewer(4).
            if (device.divideType == 1) {
                setHighResViewer(renderView.selectedChannel(), true);
            } else if (device.divideType > 1) {
                setClassicViewer(device.divideType);
            } else {
                setScrollViewer(-device.divideType);
            }
            updateDivideButtons();

            // If a failure happened while the calendar menu was open, the calendar task is started
            // on reconnect instead of resuming playback.
            if(showCalendarFlag) {
                showCalendarFlag = false;
                startMainTask(58380);
            } else {
                // A non-null timestamp means playback of recorded video, so message 58372 is
                // rescheduled one second out; removing it first keeps only one pending.
                if(timestamp != null) {
                    mainHandler.removeMessages(58372);
                    mainHandler.sendEmptyMessageDelayed(58372, 1000);
                }
                setMenuOptions(menuState);
                updateButtonState(true);
                startPlayByTimestamp();

                // Relay connections show a warning; direct connections drop any pending message
                // 22016.
                if (device.isRelayConnected()) showRelayConnectionWarning();
                else mainHandler.removeMessages(22016);

                if (DebugUtils.isDebugMode) {
                    titleText.setText(device.currentConnectTypeString());
                }
            }
        }

        @Override
        public void onConnectFailed(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connect failed");
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connect failed] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            // Remembers whether the calendar menu (menuState 1) was open, so onConnected can
            // reopen it after a retry.
            showCalendarFlag = (menuState == 1);

            // While retries remain, message 58375 is posted after 500 ms; only once reconnectCount
            // reaches 0 is the failure shown to the user.
            if(reconnectCount > 0) {
                mainHandler.sendEmptyMessageDelayed(58375, 500);
            } else {
                // The connection info popup is shown only when the phone is online, so a network
                // outage does not look like a wrong device address.
                if(NetworkState.isOnline()) {
                    if (warnDialog != null) warnDialog.dismiss();
                    showConnectionInfoPopup(device);
                }
                updateButtonState(false);
                showDisconnectMessage();

                // Temporary credentials are cleared after the final failure so the next attempt
                // does not reuse them.
                device.tempId = null;
                device.tempPw = null;
            }
        }

        @Override
        public void onDisconnecting(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnecting");

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnecting] Device not matched, ignore");
                return;
            }

            updateDivideButtons();
            // An active local recording is stopped before the channel count drops to 0.
            if(recordPath != null) stopRecording();

            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.clear();
            timelineView.invalidate();

            // PTZ and talk modes are left here so their controls do not stay active with no
            // connection.
            if(renderView.isPTZmode()) setPtzControl(false);
            if(isTalkMode) {
                setTalkMode(false);
            }

            alarmButton.setSelected(false);
            overlayButton.selectUpperButton(9, false);
            updateButtonState(false);
        }

        @Override
        public void onDisconnected(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnected");
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnected] Device not matched, ignore");
                return;
            }

            // Timeout disconnects are ignored here and leave the screen as it is.
            if(device.timeout) return;

            // If either the live or the play link is still up, the device is treated as connected
            // and onConnected runs again to redraw for the remaining link.
            if(!device.liveConnected && !device.playConnected) {
                if(!checkNetworkForConnection()) {
                    connectionProgress.setVisibility(View.GONE);
                } else {
                    // Disconnects marked as reserved are not shown to the user and do not start a
                    // retry.
                    if(!device.isDisconnectionReserved()) {
                        showDisconnectMessage();
                        connectionProgress.setVisibility(View.GONE);
                        if (reconnectCount > 0) {
                            mainHandler.sendEmptyMessageDelayed(58375, 500);
                        }
                    }
                }
            } else {
                Log.w("3R_Player", "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onDisconnectByError(DeviceInfo device, int code) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnected by error: " + code);
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnect by error] Device not matched, ignore");
                return;
            }

            if(!device.liveConnected && !device.playConnected) {
                renderView.resetChannelInfo();
                resetButtons();
                connectionProgress.setVisibility(View.GONE);
                showDisconnectMessage();

                if(reconnectCount > 0) {
                    mainHandler.sendEmptyMessageDelayed(58375, 500);
                }
            } else {
                Log.w("3R_Player", "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onConnectInfoRequested(DeviceInfo device) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device has no connection info, requested");
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Request connect info] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            updateButtonState(false);
            showLoginMenu(device);
        }

        @Override
        public void onAlarmStateChanged(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Alarm] Device not matched, ignore");
                return;
            }

            updateAlarmButtons(false);
            updateButtonState(true);
        }

        @Override
        public void onPanicStateChanged(DeviceInfo device, boolean isRecording) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Panic] Device not matched, ignore");
                return;
            }

            device.isPanicRecord = isRecording;
            updateButtonState(true);
        }

        @Override
        public void onEndOfStream(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[End of stream] Device not matched, ignore");
                return;
            }

            playrate = 0.0f;   // stop
            updatePlayControlButton();
            centerToast(Localization.string("l10n_finish_to_play"), Toast.LENGTH_SHORT);
            if(recordPath != null) stopRecording();
        }

        @Override
        public void onPosTextReceived(DeviceInfo device, boolean isLive, int channel, String text) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[POS] Device not matched, ignore");
                return;
            }

            // Text starting with an XML header is dropped and never drawn as POS text.
            if(text.startsWith("<?xml")) return;

            // POS text is drawn only when its source matches the current mode: live text while
            // there is no timestamp, playback text while a timestamp is set.
            if(isLive && timestamp == null) {
                renderView.setChannelPOS(channel, text);
            } else if(!isLive && timestamp != null) {
                renderView.setChannelPOS(channel, text);
            }
        }

        @Override
        public void onRecordStateChanged(DeviceInfo device, boolean onRecord) {
            if(isDestroyed) {
                return;
            }

            // Unlike the other callbacks, a uuid mismatch is only logged here; the worker task
            // still runs with the reporting device.
            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Record] Device not matched, but...");
            }

            // Task 42817 is queued only when recording has ended and no such message is already
            // pending, so repeated events add no duplicates.
            if(!workerHandler.hasMessages(42817) && !onRecord) {
                startWorkerTask(42817, device);
            }
        }

        @Override
        public void onSearchReiEnd(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Search REI] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            updateButtonState(true);

            // After the record index search, an open calendar is refreshed; with no calendar and
            // no record dialog, playback starts from the timestamp.
            if(calendar != null) {
                calendar.update();

            } else if(recordSelectDialog == null) {
                startPlayByTimestamp();
            }

            // Search data is read for the current device and stored per channel, so index cc of
            // recordData fills timeline channel cc.
            RecordData[] recordData = draUtil.readSearchData(cur);
            if (recordData == null) return;
            for (int cc = 0; cc < recordData.length; cc++) {
                RecordData rd = recordData[cc];
                timelineView.setRecordData(cc, rd.getRecords());
                timelineView.setEventData(cc, rd.getEvents());
                timelineView.invalidate();
            }

            // For today's date the timeline is searched again after 10 s so new recordings appear;
            // removing the message first keeps only one pending.
            if(isToday()) {
                mainHandler.removeMessages(58372);
                mainHandler.sendEmptyMessageDelayed(58372, 10000);
            }
        }

        @Override
        public void onSearchDiEnd(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Search DI] Device not matched, ignore");
                return;
            }

            // With no playback timestamp, the search uses the current date; time[0..2] are passed
            // on in order as the date parts.
            int[] time = timestamp;
            if(time == null) time = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            draUtil.loadSearchDate(cur, time[0], time[1], time[2], playRecordIndex);
        }

        @Override
        public void onVideoLoss(DeviceInfo device, int lossChannel) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Video loss] Device not matched, ignore");
                return;
            }

            //clear screen
            for (int cc = 0; cc < renderView.getChannelCount(); cc++) {
                if((lossChannel & (1 << cc)) != 0) {
                    renderView.resetChannelInfo(cc);
                }
            }
        }

        @Override
        public void onPushSupport(DeviceInfo device, boolean isSupport) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " supports push notification: " + isSupport);

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Push support] Device not matched, ignore");
                return;
            }

            // Push support chooses the server flag: supported devices use the new P2P server,
            // others the old one. tokenSetTime 1 marks that a token still has to be set.
            device.isPushSupport = isSupport;
            device.tokenSetTime = 1;
            device.useOldP2pServer = !isSupport;
            device.useNewP2pServer = isSupport;

            Database.updateDevice(device, false);
            if (isSupport) {
                // The token is registered only when push is supported; its result comes back
                // through onPushTokenSet.
                draUtil.registerPushToken(device, GlobalVariables.fcmToken(), GlobalVariables.oldToken());
            }
        }

        @Override
        public void onPushTokenSet(DeviceInfo device, String deviceId, boolean result) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " token set: " + deviceId + " (" + result + ")");

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Push token] Device not matched, ignore");
                return;
            }

            boolean changed = false;
            // An empty or null id is stored as the literal text "null" and tokenSetTime is left
            // unchanged.
            if(deviceId == null || deviceId.isEmpty()) {
                device.deviceId = "null";
            } else {
                // A different, non-empty id than the one already stored means the address now
                // reaches another unit, so the user is told after saving.
                if(device.deviceId != null && !device.deviceId.isEmpty() && !device.deviceId.equals(deviceId)) {
                    if(DebugUtils.isDebugMode) Log.i("3R_Player", "Device may changed");
                    changed = true;
                }

                device.deviceId = deviceId;
                device.tokenSetTime = System.currentTimeMillis();
            }
            Database.updateDevice(device, false);

            // Popups are shown only while the live link is up; the database update above happens
            // in every case.
            if (!device.liveConnected) {
                Log.v("3R_Player", "No live connection, ignore register device");
            } else if(!result) {
                showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_register_token_failed"));
            } else if(changed) {
                showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_detect_device_changed", device.name));
            }

        }

        @Override
        public void onPushSendModeChanged(DeviceInfo device, boolean isSuccess) {}

        @Override
        public void onPushSendModeReceived(DeviceInfo device, PushSettingInfo info) {}

        @Override
        public void onFirmwareVersionUpdated(DeviceInfo device) {
            Database.updateDevice(device, false);
        }

        @Override
        public void onAudioBackChannelUpdated(DeviceInfo device) {
            // The audio back channel buttons are enabled only in selector mode and when the device
            // reports a non-zero availableAudioBackChannel.
            updateAudioBackChannelButtons(isABCSelector && device.availableAudioBackChannel != 0);
            updateButtonState(true);
        }
    }
}

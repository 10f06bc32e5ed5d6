/*
 * Manages connections to recording devices through the Dra2JniLib bindings and turns the library's
 * callbacks into listener calls, keeping up to three sessions per DeviceInfo: live, search and
 * play. Public methods set reserve or disconnect flags on a device and call tryToConnect or
 * tryToDisconnect. Those post one step at a time to a worker HandlerThread. A step's outcome comes
 * back as a failure message or through onCbLive, onCbSearch or onCbPlay, which post to
 * mainHandler, and mainHandler picks the next step from the same flags. Connecting goes live, then
 * search, then play, because the play session is built from the search session's client id;
 * disconnecting runs in reverse. A background queue takes saved devices and a delete stack one
 * device at a time to register or remove push tokens and check firmware, and all of this state
 * lives in one singleton registered as the library's event listener.
 */
package com.lanvolio.unixbased.dra;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.type.RecordData;

import java.util.ArrayList;

/**
 * Implements DraEventListener so Dra2JniLib delivers session callbacks here. Most callbacks only
 * update DeviceInfo fields and post a message to mainHandler; a few call the listener directly
 * from the callback.
 */
@SuppressWarnings("JniMissingFunction")
public class DraUtil implements Dra2JniLib.DraEventListener
{
    // region Static Members
    private static final String TAG = "3R_DraUtil";

    /**
     * API path handed to draSetP2PMaster, together with the device's P2P server URL and port, for
     * each session whose connection type is P2P.
     */
    private static final String P2P_SERVER_API = "cab/GetIPT-NetForClient";

    /**
     * PTZ command codes are public so callers can pass them as ptzCmd to ptzControl or
     * ptzControlOpt, which send them to draLivePtz unchanged. The numbering has gaps (14 to 22, 26
     * to 28 and others), so codes must not be derived by arithmetic on their neighbours.
     */
    public static final int PTZ_PAN_LEFT = 0;
    public static final int PTZ_PAN_RIGHT = 1;
    public static final int PTZ_TILT_UP = 2;
    public static final int PTZ_TILT_DOWN = 3;
    public static final int PTZ_ZOOM_IN = 4;
    public static final int PTZ_ZOOM_OUT = 5;
    public static final int PTZ_FOCUS_IN = 6;
    public static final int PTZ_FOCUS_OUT = 7;
    public static final int PTZ_IRIS_IN = 8;
    public static final int PTZ_IRIS_OUT = 9;
    public static final int PTZ_PANTILT_UPLEFT = 10;
    public static final int PTZ_PANTILT_UPRIGHT = 11;
    public static final int PTZ_PANTILT_DOWNLEFT = 12;
    public static final int PTZ_PANTILT_DOWNRIGHT = 13;
    public static final int PTZ_PRESET_SET = 23;
    public static final int PTZ_PRESET_CLEAR = 24;
    public static final int PTZ_PRESET_GOTO = 25;
    public static final int PTZ_MENU = 29;
    public static final int PTZ_ENTER = 31;
    public static final int PTZ_ONEPUSH = 33;
    public static final int PTZ_STOP = 100;

    /**
     * Message "what" codes shared by workHandler and mainHandler. The same code means different
     * things on each: EVENT_CONNECT_LIVE on the worker starts a live connect, and on the main
     * handler it reports that a step finished. Both callbacks call removeMessages(what, device),
     * so two codes with the same value would drop each other's pending messages for a device.
     */
    private static final int EVENT_PUSH_SUPPORT = 16384;
    private static final int EVENT_PUSH_DEVICE_KEY = 16385;
    private static final int EVENT_PUSH_NOTIFY_MODE_CHANGED = 16386;
    private static final int EVENT_PUSH_SETTING_RECEIVED = 16387;
    private static final int EVENT_DVR_NAME_CHANGED = 17696;
    private static final int EVENT_EOF_POPUP = 17728;
    private static final int EVENT_DVR_ALARM_STATE = 17712;
    private static final int EVENT_DVR_PANIC_RECORD = 17713;
    private static final int EVENT_SEARCH_DI_END = 17824;
    private static final int EVENT_SEARCH_REI_END = 17825;
    private static final int EVENT_CONNECT_LIVE = 17856;
    private static final int EVENT_CONNECT_PLAY = 17857;
    private static final int EVENT_CONNECT_SEARCH = 17858;
    private static final int EVENT_CONNECT_RETRY = 17870;
    private static final int EVENT_CONNECT_FAIL = 17871;
    private static final int EVENT_DISCONNECT_LIVE = 17872;
    private static final int EVENT_DISCONNECT_PLAY = 17873;
    private static final int EVENT_DISCONNECT_SEARCH = 17874;
    private static final int EVENT_RELEASE_LIVE = 17888;
    private static final int EVENT_RELEASE_PLAY = 17889;
    private static final int EVENT_RELEASE_SEARCH = 17890;
    /**
     * Posted by tryToDisconnect when it finds no session left to stop or release; the main handler
     * then either resumes a pending connect or reports the disconnect to the listener.
     */
    private static final int EVENT_DISCONNECTED = 17887;
    private static final int EVENT_RECORD_CHANGED = 34304;
    /**
     * Handled only by mainHandler, which runs backgroundTaskMain for the device in msg.obj and
     * clears every other pending message with this code first, so at most one background step
     * waits at a time.
     */
    private static final int EVENT_BACKGROUND_PROCESS = 6400;
    /**
     * Sent when a device has no usable credentials or is not connectible; the main handler
     * forwards it to listener.onConnectInfoRequested.
     */
    private static final int EVENT_REQUEST_CONNECT_INFO = 60672;
    private static final int EVENT_FIRMWARE_UPDATE_SUPPORT_CHECK = 36608;
    private static final int EVENT_FIRMWARE_UPDATE_CHECK = 36609;
    private static final int EVENT_FIRMWARE_UPDATE_INFO = 36610;
    private static final int EVENT_FIRMWARE_UPDATE_NOTE = 36611;
    private static final int EVENT_HEALTH_INFO_UPDATED = 45568;
    private static final int EVENT_AUDIO_BACK_CHANNEL_SUPPORT = 12032;
    private static final int EVENT_AUDIO_BACK_CHANNEL_CHANGED = 12033;
    private static final int EVENT_GET_CURRENT_AUDIO_BACK_CHANNEL = 12034;
    private static final int EVENT_SET_AUDIO_BACK_CHANNEL = 12035;
    private static final int EVENT_GET_AUDIO_BACK_CHANNEL = 12036;
    private static final int EVENT_REMOVE_AUDIO_BACK_CHANNEL = 12037;
    private static final int EVENT_GET_AUDIO_BACK_CHANNEL_LIST = 12038;
    private static final int EVENT_SENCAM_DATA_RECEIVED = 45584;

    /**
     * Alarm events (type 8) whose index equals this value are skipped by onLiveEvent, so they
     * neither reread alarm status nor notify the listener.
     */
    private static final int ACCESS_CONTROL_EVENT_CH = 0x1F;

    /**
     * Delay in milliseconds before a queued background step runs, for example 200 ms between
     * finishing one device and starting the next.
     */
    private static final int BACKGROUND_PROCESS_INTERVAL = 200;
    // endregion

    // region Instance Members
    private static DraUtil singleton = null;

    /**
     * Bound to the looper of the thread that first called getInstance and runs ProcessCallback,
     * which decides the next connect or disconnect step and calls the listeners. Looper.myLooper()
     * is null on a thread without a looper, so that first call has to come from a looper thread.
     */
    private final Handler mainHandler;
    /**
     * Runs WorkerCallback on its own HandlerThread, so every connect, stop and delete call on a
     * session runs here one message at a time, for all devices in turn.
     */
    private final Handler workHandler;

    /**
     * Receives connection, search, push and firmware results. resetOnDraListener clears it only
     * when the same object is passed in.
     */
    private OnDraListener listener = null;
    /**
     * Told when a push token was set or a firmware check finished, in both foreground and
     * background runs.
     */
    private OnBackgroundListener backgroundListener = null;

    /**
     * When false, backgroundTaskMain finishes the current device but does not pick the next one;
     * startBackgroundProcess sets it back to true.
     */
    private boolean allowBackgroundProcessing = true;
    /**
     * Decides whether setTokenUpdateFlag also queues a daily firmware check. The constructor reads
     * it from preferences with a default of true, and it stays false when no context is given.
     */
    private boolean useBackgroundFwUpdateCheck = false;
    private long latestTokenUpdateTime = 0L;
    // endregion

    // region Devices List
    private final ArrayList<DeviceInfo> deleteStack = new ArrayList<>();
    /**
     * Device the background queue is working on; null means idle. findLiveDevice also checks it,
     * so callbacks still reach a device that is missing from the global list.
     */
    private DeviceInfo backgroundProcessDevice = null;
    // endregion

    // region Singleton
    private DraUtil(final Context context)
    {
        // With a null context the preference is not read and the background firmware check stays
        // off until setUseBackgroundFwUpdateCheck turns it on.
        if (context != null)
        {
            useBackgroundFwUpdateCheck = Preference.getPreference(context).getBoolean("checkFwUpdateBackground", true);
        }
        // The thread is started before getLooper is called, because HandlerThread.getLooper blocks
        // until a started thread has prepared its looper.
        final HandlerThread workThread = new HandlerThread(TAG);
        workThread.start();

        workHandler = new Handler(workThread.getLooper(), new WorkerCallback());
        // ProcessCallback runs on the thread that constructs the singleton. That is the thread
        // where listener callbacks and step decisions happen.
        mainHandler = new Handler(Looper.myLooper(), new ProcessCallback());

        // Registered last so that callbacks arriving right away find both handlers ready to post
        // to.
        Dra2JniLib.setEventListener(this);
    }

    /**
     * The context matters only on the first call, which reads the firmware-check preference; later
     * calls return the existing instance and ignore it.
     */
    public static DraUtil getInstance(final Context context)
    {
        if (singleton == null)
        {
            singleton = new DraUtil(context);
        }

        return singleton;
    }

    /**
     * Unregisters from Dra2JniLib and drops both listeners. The next getInstance builds a new
     * instance with its own handlers and reads preferences again.
     */
    public void release()
    {
        Dra2JniLib.resetEventListener(this);
        singleton = null;
        listener = null;
        backgroundListener = null;
    }
    // endregion

    // region Listener
    public void setOnDraListener(final OnDraListener listener)
    {
        this.listener = listener;
    }

    /**
     * Clears the listener only if it is still the one passed in, so a screen that is closing
     * cannot remove a listener installed by the screen that replaced it.
     */
    public void resetOnDraListener(final OnDraListener listener)
    {
        if (this.listener == listener) this.listener = null;
    }

    /**
     * Only one background listener is kept; setting a new one replaces the old.
     */
    public void setOnBackgroundListener(final OnBackgroundListener listener) { this.backgroundListener = listener; }
    // endregion

    // region Background Process
    public void setUseBackgroundFwUpdateCheck(final boolean used)
    {
        // Takes effect on the next setTokenUpdateFlag call; devices already flagged keep their
        // flags.
        useBackgroundFwUpdateCheck = used;
    }

    /**
     * Marks the background jobs of each device: the token update when its token was set before
     * the token changed, the firmware check when it was not checked today.
     */
    public void setTokenUpdateFlag(final long time)
    {
        if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - DRA] Set token update time: " + time);
        latestTokenUpdateTime = time;
        // checkFwUpdateTime is stamped with this same conversion when a check finishes, so a
        // device is queued again only once the converted value of the current time has moved past
        // its stamp.
        final long today = ConvertUtils.removeTimeFromMillis(false, System.currentTimeMillis());
        for (final DeviceInfo info : GlobalVariables.deviceList())
        {
            // Auto login is stored with the connection data, which startBackgroundProcess reads.
            if (!info.isDataLoaded) Database.getAdditionalInfo(info);
            // Example: with time 1000, a push device whose token was set at 900, or never set (0),
            // gets both the token-update flag and the background flag; one set at 1200 is left
            // alone.
            if (info.isPushSupport && info.tokenSetTime < time) info.isPushTokenUpdateProcessing = info.hasBackgroundProcessFlag = true;
            if (useBackgroundFwUpdateCheck && info.checkFwUpdateTime < today) info.isFirmwareVersionProcessing = info.hasBackgroundProcessFlag = true;
        }
    }

    /**
     * Starts the background queue if it is idle. Each device's run ends in backgroundTaskMain,
     * which calls this method again to move to the next device, until no candidate is left.
     */
    public void startBackgroundProcess()
    {
        if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - DRA] Start background process: " + (backgroundProcessDevice != null ? "busy" : "idle"));

        // Set even when the queue is busy, so a call after stopBackgroundProcess lets the running
        // chain continue to the next device.
        allowBackgroundProcessing = true;
        // A device is already in progress; its chain calls back here when done, so a second chain
        // must not start.
        if (backgroundProcessDevice != null) return;

        // Saved devices come first, then removed ones still waiting for their push token to go.
        final ArrayList<DeviceInfo> candidates = new ArrayList<>(GlobalVariables.deviceList());
        candidates.addAll(deleteStack);
        for (final DeviceInfo info : candidates)
        {
            // Picks the first device that has pending work, has not failed, is not shown in the
            // foreground and can log in with stored credentials. A device with hasFailureFlag
            // keeps its work flags but is skipped until that flag is cleared elsewhere.
            if (!info.hasFailureFlag && !info.hasForegroundFlag && info.useAutoLogin && info.hasBackgroundProcessFlag)
            {
                // Marked busy before the delayed message is sent, so calls made during the 200 ms
                // wait return at the busy check.
                backgroundProcessDevice = info;
                final Message message = Message.obtain();
                message.what = EVENT_BACKGROUND_PROCESS;
                message.obj = info;
                mainHandler.sendMessageDelayed(message, BACKGROUND_PROCESS_INTERVAL);
                return;
            }
        }
        // No candidate left: the queue goes idle until startBackgroundProcess is called again.
        backgroundProcessDevice = null;
    }

    /**
     * Does not cancel a posted background step; the device in progress finishes, and
     * backgroundTaskMain then stops instead of picking the next device.
     */
    public void stopBackgroundProcess()
    {
        allowBackgroundProcessing = false;
    }
    // endregion

    // region DeviceControl Interfaces
    public void connectDevice(final DeviceInfo deviceInfo, final boolean connectLive, final boolean connectPlay)
    {
        if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - DRA] Connect device: " + (deviceInfo == null ? "null" : deviceInfo.name) + " (loaded: " + (deviceInfo != null && deviceInfo.isDataLoaded) + ")");
        if (deviceInfo == null) return;

        if (listener != null) listener.onConnecting(deviceInfo);

        // Credentials, addresses and connection type are read from the database only once per
        // DeviceInfo, when isDataLoaded is still false.
        if (!deviceInfo.isDataLoaded)
        {
            Log.i(TAG, "Load additional info");
            Database.getAdditionalInfo(deviceInfo);
        }

        // Resets per-attempt state. retryable allows exactly one release-and-retry when a session
        // fails to start, and the reason fields are cleared so an old failure text is not shown
        // for this attempt.
        deviceInfo.timeout = false;
        deviceInfo.retryable = true;
        deviceInfo.draReasonCode = 0;
        deviceInfo.draReasonText = null;
        deviceInfo.reserveConnectLive = connectLive;
        deviceInfo.reserveConnectPlay = connectPlay;

        // With nothing connected yet, the connection order restarts from the current
        // connectionType. A negative type or an invalid device ends the attempt at once with
        // onConnectFailed and no session created.
        if (deviceInfo.hasNoConnection())
        {
            deviceInfo.resetConnectOrder(deviceInfo.connectionType);

            if (deviceInfo.connectionType < 0 || deviceInfo.isInvalid())
            {
                if (listener != null) listener.onConnectFailed(deviceInfo);
                return;
            }
        }

        tryToConnect(deviceInfo);
    }

    /**
     * Clears the reservations so no pending connect step resumes, and sets both post-disconnect
     * flags so tryToDisconnect tears down play, search and then live. Completion is reported as
     * onDisconnected, or as onDisconnectByError when an error code came with the last step.
     */
    public void disconnectDevice(final DeviceInfo deviceInfo)
    {
        if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - DRA] Disconnect device: " + (deviceInfo == null ? "null" : deviceInfo.name));
        if (deviceInfo == null) return;

        if (listener != null) listener.onDisconnecting(deviceInfo);

        deviceInfo.reserveConnectLive = false;
        deviceInfo.reserveConnectPlay = false;
        deviceInfo.postDisconnectLive = true;
        deviceInfo.postDisconnectPlay = true;

        tryToDisconnect(deviceInfo, 0);
    }

    /**
     * Needs a connected live session. The current audio channel is saved and put back because
     * stopStream resets it to -1.
     */
    public void startLiveStream(final DeviceInfo deviceInfo, int dividedChannels, int singleChannel)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        int audioChannel = deviceInfo.audioChannel;

        stopStream(deviceInfo);

        deviceInfo.playLive = true;
        deviceInfo.audioChannel = audioChannel;

        // Without high-resolution split view the divided-channel bits are merged into the
        // single-channel mask. Example: divided 0b0100 and single 0b0001 become single 0b0101 and
        // divided 0.
        if (!deviceInfo.useHighRes1Div && dividedChannels > 0)
        {
            singleChannel |= dividedChannels;
            dividedChannels = 0;
        }

        // Audio, I-frame skipping and decode mode are applied before draLiveShowEx makes channels
        // visible, so the first frames already use these settings.
        Dra2JniLib.draLiveAudio(deviceInfo.liveSession, deviceInfo.audioChannel);
        Dra2JniLib.draLiveSetSkipp(deviceInfo.liveSession, -1, (deviceInfo.isIFrameMode ? 1 : 0));
        Dra2JniLib.draLiveSetDecMode(deviceInfo.liveSession, 0);
        Dra2JniLib.draLiveShowEx(deviceInfo.liveSession, dividedChannels, singleChannel, 0);
    }

    /**
     * Needs search connected, play connected and playPrepared. playPrepared is set only when the
     * day's record index has loaded, the 131091 result of loadSearchDate.
     */
    public void startPlayStream(final DeviceInfo deviceInfo, int dividedChannels, int singleChannel, final int[] date, final double rate)
    {
        if (deviceInfo == null) return;

        if (!deviceInfo.isSearchConnected() || !deviceInfo.isPlayConnected() || !deviceInfo.playPrepared) return;

        // date[3], date[4] and date[5] are weighted as hours, minutes and seconds to give seconds
        // into the day. Example: 13, 5, 30 gives 46800 + 300 + 30 = 47130. The array must have at
        // least six entries.
        final double time = (date[3] * 3600 + date[4] * 60 + date[5]);
        int audioChannel = deviceInfo.audioChannel;

        stopStream(deviceInfo);

        deviceInfo.playSearch = true;
        deviceInfo.audioChannel = audioChannel;

        if (!deviceInfo.useHighRes1Div && dividedChannels > 0)
        {
            singleChannel |= dividedChannels;
            dividedChannels = 0;
        }

        final int[] dateId = new int[1];
        // The play session is pointed at the date the search session has selected; a nonzero
        // result ends the method before any play call is made.
        if (Dra2JniLib.draSearchGetDateId(deviceInfo.searchSession, dateId) != 0) return;

        Dra2JniLib.draPlayAudio(deviceInfo.playSession, deviceInfo.audioChannel);
        Dra2JniLib.draPlaySetSkipp(deviceInfo.playSession, -1, (deviceInfo.isIFrameMode ? 1 : 0));
        Dra2JniLib.draPlaySetSkipMode(deviceInfo.playSession, deviceInfo.useEnhancedSearch ? 1 : 0);
        Dra2JniLib.draPlaySetDecMode(deviceInfo.playSession, 0);
        Dra2JniLib.draPlayShowEx(deviceInfo.playSession, dividedChannels, singleChannel);
        Dra2JniLib.draPlaySetDate(deviceInfo.playSession, dateId[0]);
        // Rate, then position, are set after the date, so playback starts at that time of day on
        // the selected date.
        Dra2JniLib.draPlayRate(deviceInfo.playSession, rate);
        Dra2JniLib.draPlayPos(deviceInfo.playSession, time);
    }

    /**
     * Stops audio and hides all channels on whichever stream is showing, but keeps the sessions
     * connected.
     */
    public void stopStream(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) return;

        // setAudioChannel toggles, and with -1 it yields -1 in both cases: a current value of 2
        // becomes -1, and a current -1 matches and is set to -1 again.
        setAudioChannel(deviceInfo, -1);

        if (deviceInfo.playLive && deviceInfo.isLiveConnected())
        {
            deviceInfo.playLive = false;
            Dra2JniLib.draLiveShowEx(deviceInfo.liveSession, 0, 0, 0);
        }

        if (deviceInfo.playSearch && deviceInfo.isPlayConnected())
        {
            deviceInfo.playSearch = false;
            Dra2JniLib.draPlayShowEx(deviceInfo.playSession, 0, 0);
        }
    }

    /**
     * Same hour, minute and second conversion as startPlayStream; the seek is sent only while
     * playback is showing on a connected play session.
     */
    public void setPlayPos(final DeviceInfo deviceInfo, final int[] date)
    {
        if (deviceInfo == null) return;

        final double time = (date[3] * 3600 + date[4] * 60 + date[5]);

        if (deviceInfo.playSearch && deviceInfo.isPlayConnected()) Dra2JniLib.draPlayPos(deviceInfo.playSession, time);
    }

    public void setPlayRate(final DeviceInfo deviceInfo, final double rate)
    {
        // Unlike setPlayPos this checks only playSearch, not whether the play session is
        // connected.
        if (deviceInfo != null && deviceInfo.playSearch) Dra2JniLib.draPlayRate(deviceInfo.playSession, rate);
    }

    /**
     * Choosing the channel that is already active turns audio off. Example: with audio on 3,
     * passing 3 gives -1 and passing 5 gives 5. The value goes to the live stream if it is
     * showing, otherwise to playback.
     */
    public void setAudioChannel(final DeviceInfo deviceInfo, final int audioChannel)
    {
        if (deviceInfo == null) return;

        if (deviceInfo.audioChannel == audioChannel) deviceInfo.audioChannel = -1;
        else deviceInfo.audioChannel = audioChannel;

        if (deviceInfo.playLive && deviceInfo.isLiveConnected()) Dra2JniLib.draLiveAudio(deviceInfo.liveSession, deviceInfo.audioChannel);
        else if (deviceInfo.playSearch && deviceInfo.isPlayConnected()) Dra2JniLib.draPlayAudio(deviceInfo.playSession, deviceInfo.audioChannel);
    }

    /**
     * Looks up the month's index in the search session; -1 means it is not available and monthInfo
     * is left untouched. The start and end ticks returned with it are discarded.
     */
    public void loadSearchMonth(final DeviceInfo deviceInfo, final int year, final int month, final int[] monthInfo)
    {
        if (deviceInfo == null) return;

        if (!deviceInfo.isSearchConnected()) return;

        final int[] startTick = {0}, endTick = {0};
        final int monthIndex = Dra2JniLib.draSearchMonthIndex(deviceInfo.searchSession, year, month);

        if (monthIndex > -1) Dra2JniLib.draSearchGetMonth(deviceInfo.searchSession, monthIndex, startTick, endTick, monthInfo);
    }

    public void loadSearchData(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) return;
        // Asks the search session to load its data index; the result comes back through onCbSearch
        // type 131075.
        if (deviceInfo.isSearchConnected()) Dra2JniLib.draSearchLoadDataInfo(deviceInfo.searchSession);
    }

    public void loadSearchDate(final DeviceInfo deviceInfo, final int year, final int month, final int day, final int channel)
    {
        if (deviceInfo == null) return;
        // Loads the record list of one day and channel; completion arrives as onCbSearch type
        // 131091, which sets playPrepared.
        if (deviceInfo.isSearchConnected()) Dra2JniLib.draSearchLoadRei(deviceInfo.searchSession, year, month, day, channel);
    }

    /**
     * Builds one RecordData per channel from 24 hourly queries, so a 16-channel device makes 384
     * draSearchGetReiHour calls. Returns null when there is no device or no search connection.
     */
    public RecordData[] readSearchData(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) return null;

        if (deviceInfo.isSearchConnected())
        {
            // Both 60-char buffers are reused for every channel and hour and handed to append each
            // time.
            final char[] startTime = new char[60];
            final char[] endTime = new char[60];
            final RecordData[] result = new RecordData[deviceInfo.channelCount()];

            for (int c = 0; c < deviceInfo.channelCount(); c++)
            {
                result[c] = new RecordData();
                for (int h = 0; h < 24; h++)
                {
                    Dra2JniLib.draSearchGetReiHour(deviceInfo.searchSession, h, c, startTime, endTime);
                    result[c].append(h, startTime, endTime);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Returns true once the request is sent, not when the device accepts it; a completed rename
     * shows up as onCbLive type 458805.
     */
    public boolean setDeviceName(final DeviceInfo deviceInfo, final String newName)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to set device name: device not logged in");
            return false;
        }
        Dra2JniLib.draLiveSetDvrName(deviceInfo.liveSession, newName);
        return true;
    }

    public String getDeviceName(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to get device name: device not logged in");
            return null;
        }
        // Reads the name the live session currently holds, converted by byteArrToString; null when
        // not connected.
        return Dra2JniLib.byteArrToString(Dra2JniLib.draGetDvrName(deviceInfo.liveSession));
    }

    /**
     * Skips a command identical to the last one that succeeded, so a held button can call this
     * repeatedly without resending. Example: STOP sent twice on channel 1 at speed 5 goes out
     * once. The last values are stored only when draLivePtz returns 0, so a failed command is sent
     * again on the next call.
     */
    public void ptzControl(DeviceInfo deviceInfo, final int ptzCh, final int ptzCmd, final int ptzSpd)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        if (ptzCh != deviceInfo.lastPtzCh || ptzCmd != deviceInfo.lastPtzCmd || ptzSpd != deviceInfo.lastPtzSpd)
        {
            if (Dra2JniLib.draLivePtz(deviceInfo.liveSession, ptzCmd, ptzCh, ptzSpd) == 0)
            {
                deviceInfo.lastPtzCh = ptzCh;
                deviceInfo.lastPtzCmd = ptzCmd;
                deviceInfo.lastPtzSpd = ptzSpd;
            }
        }
    }

    /**
     * Sends every call without the duplicate check and leaves the stored last command unchanged,
     * so the next ptzControl may still skip a repeat of that earlier command.
     */
    public void ptzControlOpt(DeviceInfo deviceInfo, final int ptzCh, final int ptzCmd, final int ptzSpd)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLivePtz(deviceInfo.liveSession, ptzCmd, ptzCh, ptzSpd);
    }

    /**
     * Reads into a one-element array, so only the first status value decides the result; any value
     * above 0 counts as set.
     */
    public boolean getAlarm(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return false;

        final int[] state = new int[1];
        Dra2JniLib.draLiveGetAlarmStatus(deviceInfo.liveSession, state);
        return state[0] > 0;
    }

    public void setAlarm(final DeviceInfo deviceInfo, final int ch, final boolean action)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;

        // The channel number itself is sent as the value when switching on, and 0 when switching
        // off.
        Dra2JniLib.draLiveAlarm(deviceInfo.liveSession, ch, (action ? ch : 0));
    }

    /**
     * Changes visible channels on the active stream with the same divided-to-single merge as
     * startLiveStream; nothing is sent when no stream is showing.
     */
    public void setVisibleChannel(final DeviceInfo deviceInfo, int dividedChannels, int singleChannel)
    {
        if (deviceInfo == null) return;

        if (!deviceInfo.useHighRes1Div && dividedChannels > 0)
        {
            singleChannel |= dividedChannels;
            dividedChannels = 0;
        }

        if (deviceInfo.playLive && deviceInfo.isLiveConnected()) Dra2JniLib.draLiveShowEx(deviceInfo.liveSession, dividedChannels, singleChannel, 0);
        else if (deviceInfo.playSearch && deviceInfo.isPlayConnected()) Dra2JniLib.draPlayShowEx(deviceInfo.playSession, dividedChannels, singleChannel);
    }

    /**
     * Recording to filePath takes two calls: the backup name must be accepted (0) before the
     * backup is started. Either nonzero result returns false.
     */
    public boolean startLiveRecording(final DeviceInfo deviceInfo, final String filePath)
    {
        if (deviceInfo == null) return false;
        if (!deviceInfo.isLiveConnected()) return false;

        if (Dra2JniLib.draLiveSetBackupName(deviceInfo.liveSession, null, filePath) != 0) return false;
        return Dra2JniLib.draLiveStartBackup(deviceInfo.liveSession, 1) == 0;
    }

    public void stopLiveRecording(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveStopBackup(deviceInfo.liveSession);
    }

    /**
     * Same two-step sequence as live recording, on the play session.
     */
    public boolean startPlaybackRecording(final DeviceInfo deviceInfo, final String filePath)
    {
        if (deviceInfo == null) return false;
        if (!deviceInfo.isPlayConnected()) return false;

        if (Dra2JniLib.draPlaySetBackupName(deviceInfo.playSession, null, filePath) != 0) return false;
        return Dra2JniLib.draPlayStartBackup(deviceInfo.playSession, 1) == 0;
    }

    public void stopPlaybackRecording(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isPlayConnected()) return;

        Dra2JniLib.draPlayStopBackup(deviceInfo.playSession);
    }

    /**
     * The local panic flag is set before the request is sent, so it reflects the request, not the
     * device's confirmation from callback 458792.
     */
    public void setPanicRecord(final DeviceInfo deviceInfo, final boolean panicRecord)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;

        deviceInfo.isPanicRecord = panicRecord;
        Dra2JniLib.draLivePanicRecord(deviceInfo.liveSession, (panicRecord ? 1 : 0));
    }

    /**
     * The flag is stored even with no stream showing, so the next startLiveStream or
     * startPlayStream applies it.
     */
    public void setIFrame(final DeviceInfo deviceInfo, final boolean iFrame)
    {
        if (deviceInfo == null) return;

        deviceInfo.isIFrameMode = iFrame;
        if (deviceInfo.playLive && deviceInfo.isLiveConnected()) Dra2JniLib.draLiveSetSkipp(deviceInfo.liveSession, -1, (iFrame ? 1 : 0));
        else if (deviceInfo.playSearch && deviceInfo.isPlayConnected()) Dra2JniLib.draPlaySetSkipp(deviceInfo.playSession, -1, (iFrame ? 1 : 0));
    }

    public void sendTalkProtocolData(final DeviceInfo deviceInfo, final int opCode, final byte[] data, final int dataLength)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;

        Dra2JniLib.draLiveRequestDVRTALKProtocol(deviceInfo.liveSession, opCode, data, dataLength);
    }

    /**
     * Prefers the live session and falls back to the play session; null when neither is connected.
     */
    public String getChannelName(final DeviceInfo deviceInfo, final int channel)
    {
        if (deviceInfo == null) return null;

        if (deviceInfo.isLiveConnected())
        {
            return Dra2JniLib.byteArrToString(Dra2JniLib.draGetCamName(deviceInfo.liveSession, channel));
        }
        else if (deviceInfo.isPlayConnected())
        {
            return Dra2JniLib.byteArrToString(Dra2JniLib.draGetCamName(deviceInfo.playSession, channel));
        }
        return null;
    }

    public void requestDeviceHealth(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;

        // The result arrives as onCbLive type 458769 and is then read with readDeviceHealth.
        Dra2JniLib.draLiveCheckHealth(deviceInfo.liveSession);
    }

    /**
     * Reads from the library without a session, so it returns whatever health data the library
     * last received, whatever device that was for.
     */
    public String readDeviceHealth()
    {
        return Dra2JniLib.byteArrToString(Dra2JniLib.getHealthData());
    }

    /**
     * Without a live connection the listener is told "not supported" at once and -1 is returned.
     * Otherwise the answer comes back as onCbLive type 458884, whose error value 1 means
     * supported.
     */
    public int checkSupportPushNotification(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to check support push notification: device not logged in");
            if (listener != null) listener.onPushSupport(deviceInfo, false);
            return -1;
        }
        return Dra2JniLib.draLiveCheckPushSupport(deviceInfo.liveSession);
    }

    /**
     * Returns -1 without a session or token and tells the listener the token was not set. When
     * notifications are not allowed it also returns -1 but tells the listener nothing.
     * backgroundTaskMain treats any nonzero return as "skip the token step".
     */
    public int registerPushToken(final DeviceInfo deviceInfo, final String token, final String oldToken)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to register push notification token: device not logged in");
            if (listener != null) listener.onPushTokenSet(deviceInfo, deviceInfo == null ? null : deviceInfo.deviceId, false);
            return -1;
        }
        if (token == null || token.isEmpty())
        {
            Log.w(TAG, "Failed to register push notification token: no token data");
            if (listener != null) listener.onPushTokenSet(deviceInfo, deviceInfo.deviceId, false);
            return -1;
        }

        if (!GlobalVariables.isNotificationAllowed())
        {
            Log.w(TAG, "Notification not allowed");
            return -1;
        }

        // A null old token is sent as an empty string. Completion arrives as onCbLive type 458882,
        // which leads to the device key being read.
        return Dra2JniLib.draLiveRegisterPushToken(deviceInfo.liveSession, token, (oldToken == null ? "" : oldToken));
    }

    /**
     * Only a push-capable device with a token set and stored login is queued. It goes on
     * deleteStack with the delete and background flags set, so the background queue can connect to
     * it and remove the token even after it leaves the saved list. The removal runs only once
     * startBackgroundProcess is called.
     */
    public void removePushToken(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null)
        {
            Log.w(TAG, "Failed to remove push notification token: no device");
        }
        else if (deviceInfo.isPushSupport && deviceInfo.tokenSetTime != 0)
        {
            if (deviceInfo.useAutoLogin)
            {
                deviceInfo.isDiscardDevice = true;
                deviceInfo.isPushTokenUpdateProcessing = false;
                deviceInfo.isPushTokenDeleteProcessing = deviceInfo.hasBackgroundProcessFlag = true;
                deleteStack.add(deviceInfo);
            }
            else
            {
                Log.w(TAG, "Failed to remove push notification token: no connection account info");
            }
        }
        else Log.i(TAG, "No need to remove push notification token: push not support");
    }

    /**
     * Sends alarm flag and schedule from pushSettingInfo. The result arrives as onCbLive type
     * 458880, 458886 or 458888 and reaches the listener as onPushSendModeChanged, with success
     * meaning error 0.
     */
    public int setPushSendMode(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || deviceInfo.pushSettingInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to set push notification send mode: device not logged in");
            if (listener != null) listener.onPushSendModeChanged(deviceInfo, false);
            return -1;
        }
        return Dra2JniLib.draLiveSetPushSendMode
                (
                        deviceInfo.liveSession,
                        deviceInfo.pushSettingInfo.pushAlarmFlag,
                        deviceInfo.pushSettingInfo.scheduleFrom,
                        deviceInfo.pushSettingInfo.scheduleTo
                );
    }

    /**
     * The setting comes back as onCbLive type 458883 or 458887. ProcessCallback then reads it with
     * Dra2JniLib.getPushSendMode and parses it into PushSettingInfo.
     */
    public int getPushSendMode(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to get push notification send mode: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveGetPushSendMode(deviceInfo.liveSession);
    }

    /**
     * Sends the full push configuration from pushSettingInfo; failures without a session or
     * settings return -1 without telling the listener.
     */
    public int setPushEventSetting(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || deviceInfo.pushSettingInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to set push notification send mode: device not logged in");
            return -1;
        }
        for (final byte b : deviceInfo.pushSettingInfo.eventConfigs)
        {

        }
        return Dra2JniLib.draLiveSetPushEventSetting
                (
                        deviceInfo.liveSession,
                        deviceInfo.pushSettingInfo.userIndex,
                        deviceInfo.pushSettingInfo.channelCount,
                        deviceInfo.pushSettingInfo.pushAlarmFlag,
                        deviceInfo.pushSettingInfo.scheduleFrom,
                        deviceInfo.pushSettingInfo.scheduleTo,
                        deviceInfo.pushSettingInfo.eventConfigs,
                        deviceInfo.pushSettingInfo.systemConfig,
                        deviceInfo.pushSettingInfo.eventInterval
                );
    }

    /**
     * First step of the firmware chain. The support result (onCbLive 458900) leads to
     * checkFwVersionUpdate; a new-version result (458896, value 1) leads to getUpdateServerInfo;
     * its answer (458898) leads to getUpdateReleaseNote; and the note (458899) is read and
     * reported to both listeners.
     */
    public int checkUpdateSupport(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to check update support: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveCheckUpdateSupport(deviceInfo.liveSession);
    }

    public int checkFwVersionUpdate(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to check firmware version update: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveCheckFwVersionUpdate(deviceInfo.liveSession);
    }

    public int getUpdateDeviceInfo(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to get update device info: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveGetUpdateDeviceInfo(deviceInfo.liveSession);
    }

    public int getUpdateServerInfo(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to get update server info: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveGetUpdateServerInfo(deviceInfo.liveSession);
    }

    public int getUpdateReleaseNote(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected())
        {
            Log.w(TAG, "Failed to get update release note: device not logged in");
            return -1;
        }
        return Dra2JniLib.draLiveGetUpdateReleaseNote(deviceInfo.liveSession);
    }

    /**
     * Returns -1 without a live connection, otherwise the library's result for the reboot request.
     */
    public int rebootDvr(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return -1;
        return Dra2JniLib.draLiveRebootDvr(deviceInfo.liveSession);
    }

    /**
     * Tells each connected session about the stop flag, then resetConnection drops every connected
     * state and tears the sessions down even if no disconnect was requested.
     */
    public void setDraStopFlag(final DeviceInfo deviceInfo, final int flag)
    {
        if (deviceInfo == null) return;

        if (deviceInfo.isLiveConnected())
        {
            Dra2JniLib.draLiveNetworkBroken(deviceInfo.liveSession, flag);
        }
        if (deviceInfo.isPlayConnected())
        {
            Dra2JniLib.draPlayNetworkBroken(deviceInfo.playSession, flag);
        }
        if (DebugUtils.isDebugMode) Log.w(TAG, "Set DRA stop flag: " + deviceInfo.name + ", " + flag);

        resetConnection(deviceInfo);
    }

    /**
     * Converts the model bytes with new String(byte[]), which uses the platform default charset,
     * while the other name getters go through byteArrToString.
     */
    public String getModelName(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) return null;

        String result = null;
        if (deviceInfo.isLiveConnected())
        {
            final byte[] model = Dra2JniLib.draGetModel(deviceInfo.liveSession);
            result = new String(model);
        }
        return result;
    }

    public String getFirmwareVersion(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) return null;

        if (deviceInfo.isLiveConnected())
        {
            final int[] firmwareVersion = { 0, 0 };
            Dra2JniLib.draGetData(deviceInfo.liveSession, "dvr version", firmwareVersion);

            return ((firmwareVersion[0] >> 24) & 0xFF) + "." +
                    ((firmwareVersion[0] >> 16) & 0xFF) + "." +
                    ((firmwareVersion[0] >> 8) & 0xFF) + "." +
                    ((firmwareVersion[0]) & 0xFF);
        }
        return null;
    }

    /**
     * Result comes back as onCbLive type 458912. On value 1 ProcessCallback requests the current
     * channel; otherwise it tells the listener at once.
     */
    public void checkAudioBackChannelSupports(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveGetABCSupport(deviceInfo.liveSession);
    }

    /**
     * Confirmation arrives as onCbLive type 458915, after which the current channel is read again.
     */
    public void setAudioBackChannel(final DeviceInfo deviceInfo, final int option)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveSetABC(deviceInfo.liveSession, option);
    }

    public void removeAudioBackChannel(final DeviceInfo deviceInfo, final int option)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveRemoveABC(deviceInfo.liveSession, option);
    }

    /**
     * The answer arrives as onCbLive type 458913 and is stored in currentAudioBackChannel.
     */
    public void getCurrentAudioBackChannel(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveGetABCChannel(deviceInfo.liveSession);
    }

    /**
     * The answer arrives as onCbLive type 458916 with arg2 set to 1, which marks it as a list
     * result rather than a request to fetch one.
     */
    public void getCurrentAudioBackChannelList(final DeviceInfo deviceInfo)
    {
        if (deviceInfo == null || !deviceInfo.isLiveConnected()) return;
        Dra2JniLib.draLiveGetABCChannelList(deviceInfo.liveSession);
    }
    // endregion

    // region DeviceControl
    private boolean idInvalid(final DeviceInfo info)
    {
        if (info.tempId == null || info.tempId.isEmpty()) info.tempId = info.id;
        if (info.tempPw == null || info.tempPw.isEmpty()) info.tempPw = info.password;

        return info.tempId == null || info.tempId.isEmpty();
    }

    // region Connect
    private void connectLive(final DeviceInfo device)
    {
        if (device == null) return;

        // Returns quietly if live is not reserved or another step or pre-disconnect is pending.
        // The step runs again when the main handler calls tryToConnect after that work finishes.
        if (!device.reserveConnectLive || device.isConnecting || device.isDisconnecting || device.preDisconnectLive || device.preDisconnectPlay) return;
        // Cleared so that a disconnect requested before this connect does not tear down the new
        // connection afterwards.
        device.postDisconnectLive = false;

        // Missing credentials or an unconnectible device stop here and ask the listener for
        // connection info, without creating a session.
        if (idInvalid(device) || !device.isConnectible())
        {
            device.isConnecting = false;
            final Message message = Message.obtain(mainHandler, EVENT_REQUEST_CONNECT_INFO);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // The session is created once and reused across retries until releaseLive deletes it and
        // sets the field back to 0.
        if (device.liveSession == 0) device.liveSession = Dra2JniLib.draLiveNew(0, 0);
        if (device.isLiveConnected()) return;

        // Stays true until onCbLive type 65537 arrives or the start fails below. While it is set,
        // every other connect or disconnect step for this device returns early.
        device.isConnecting = true;

        if (DebugUtils.isDebugMode)
        {
            switch (device.connectionType)
            {
                case 1:
                    Log.i(TAG, "Connect live by magic IP (old): " + device.magicIp);
                    break;
                case 7:
                    Log.i(TAG, "Connect live by magic IP: " + "(new)" + device.magicIp);
                    break;
                case 2:
                    Log.i(TAG, "Connect live by public IP: " + device.publicIp + ":" + device.publicPort);
                    break;
                case 3:
                    Log.i(TAG, "Connect live by local IP: " + device.localIp + ":" + device.localPort);
                    break;
                case 4:
                    Log.i(TAG, "Connect live by relay (old): " + device.magicIp);
                    break;
                case 5:
                    Log.i(TAG, "Connect live by magic IP (old, switched): " + device.magicIp);
                    break;
                case 6:
                    Log.i(TAG, "Connect live by relay (old, switched): " + device.magicIp);
                    break;
                case 8:
                    Log.i(TAG, "Connect live by relay: " + "(new)" + device.magicIp);
                    break;
                case 9:
                    Log.i(TAG, "Connect live by magic IP (new, switched): " + device.magicIp);
                    break;
                case 10:
                    Log.i(TAG, "Connect live by relay (new, switched): " + device.magicIp);
                    break;
                case 11:
                    Log.i(TAG, "Connect live by user data: " + device.userAddr + ":" + device.userPort);
                    break;
            }
        }

        // Connection type 0 fails at once with a fixed reason code instead of trying to log in.
        if (device.connectionType == 0)
        {
            device.isConnecting = false;
            device.draReasonCode = 15;
            device.draReasonText = null;

            final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
            message.obj = device;
            message.sendToTarget();
            return;
        }
        else if (device.isP2PConnectionType())
        {
            Dra2JniLib.draSetP2PMaster(device.liveSession, device.getP2PServerURL(), device.getP2PServerPort(), P2P_SERVER_API);
            Dra2JniLib.draSetP2PConnectType(device.liveSession, device.p2pRelayType());
        }

        // In encrypted mode id and password go to the library as byte arrays; otherwise they go as
        // strings.
        if (device.isEncrypt)
        {
            final byte[] id = Dra2JniLib.stringToByteArr(device.tempId);
            final byte[] pw = Dra2JniLib.stringToByteArr(device.tempPw);
            Dra2JniLib.draSetLoginCrypted(device.liveSession, device.connectAddress(), device.connectPort(), id, pw, 10);
        }
        else Dra2JniLib.draSetLogin(device.liveSession, device.connectAddress(), device.connectPort(), device.tempId, device.tempPw, 10);

        // Decoder, callbacks and decode mode are set on the session before draLiveStart. The
        // outcome of the start is delivered to onCbLive, so those callbacks must be in place
        // first.
        Dra2JniLib.draLiveDecodeInstance(device.liveSession, 1, 0);
        Dra2JniLib.draSetCb(device.liveSession, 0);
        Dra2JniLib.draLiveSetAvCb(device.liveSession);
        Dra2JniLib.draLiveSetEventCb(device.liveSession);
        Dra2JniLib.draLiveSetDecMode(device.liveSession, 0);

        // A zero result means the attempt started; isConnecting stays set until the 65537 callback
        // reports the login result.
        final int result = Dra2JniLib.draLiveStart(device.liveSession);
        // preDisconnectLive is set, so the main handler tears this session down before anything
        // else is tried for the device.
        if (result != 0)
        {
            Log.w(TAG, "Failed to start live: " + result);

            device.isConnecting = false;
            device.preDisconnectLive = true;

            // First failure: the session is released on the worker. Its disconnect message runs
            // the disconnect chain, which clears preDisconnectLive, and with reserveConnectLive
            // still set tryToConnect then tries once more with a new session.
            if (device.retryable)
            {
                device.retryable = false;

                final Message message = Message.obtain(workHandler, EVENT_RELEASE_LIVE);
                message.obj = device;
                message.sendToTarget();
            }
            else
            {
                // Second failure: the device is marked failed so the background queue skips it,
                // its pending background step is moved on, and the listener hears onConnectFailed.
                device.hasFailureFlag = true;
                if (device.hasBackgroundProcessFlag)
                {
                    final Message msg = Message.obtain();
                    msg.what = EVENT_BACKGROUND_PROCESS;
                    msg.obj = device;
                    mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                }
                final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Same guards and credential check as connectLive, for the search session that serves record
     * lookup and that the play session is built from.
     */
    private void connectSearch(final DeviceInfo device)
    {
        if (device == null) return;

        if (!device.reserveConnectPlay || device.isConnecting || device.isDisconnecting || device.preDisconnectLive || device.preDisconnectPlay) return;
        device.postDisconnectPlay = false;

        if (idInvalid(device) || !device.isConnectible())
        {
            device.isConnecting = false;
            final Message message = Message.obtain(mainHandler, EVENT_REQUEST_CONNECT_INFO);
            message.obj = device;
            message.sendToTarget();
            return;
        }

        // Created once and reused until releaseSearch deletes it.
        if (device.searchSession == 0) device.searchSession = Dra2JniLib.draSearchNew(0);
        if (device.isSearchConnected()) return;

        device.isConnecting = true;

        if (DebugUtils.isDebugMode)
        {
            switch (device.connectionType)
            {
                case 1:
                    Log.i(TAG, "Connect search by magic IP (old): " + device.magicIp);
                    break;
                case 7:
                    Log.i(TAG, "Connect search by magic IP: " + "(new)" + device.magicIp);
                    break;
                case 2:
                    Log.i(TAG, "Connect search by public IP: " + device.publicIp + ":" + device.publicPort);
                    break;
                case 3:
                    Log.i(TAG, "Connect search by local IP: " + device.localIp + ":" + device.localPort);
                    break;
                case 4:
                    Log.i(TAG, "Connect search by relay (old): " + device.magicIp);
                    break;
                case 5:
                    Log.i(TAG, "Connect search by magic IP (old, switched): " + device.magicIp);
                    break;
                case 6:
                    Log.i(TAG, "Connect search by relay (old, switched): " + device.magicIp);
                    break;
                case 8:
                    Log.i(TAG, "Connect search by relay: " + "(new)" + device.magicIp);
                    break;
                case 9:
                    Log.i(TAG, "Connect search by magic IP (new, switched): " + device.magicIp);
                    break;
                case 10:
                    Log.i(TAG, "Connect search by relay (new, switched): " + device.magicIp);
                    break;
                case 11:
                    Log.i(TAG, "Connect live by user data: " + device.userAddr + ":" + device.userPort);
                    break;
            }
        }

        if (device.connectionType == 0)
        {
            device.isConnecting = false;
            device.draReasonCode = 15;
            device.draReasonText = null;

            final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
            message.obj = device;
            message.sendToTarget();
            return;
        }
        else if (device.isP2PConnectionType())
        {
            Dra2JniLib.draSetP2PMaster(device.searchSession, device.getP2PServerURL(), device.getP2PServerPort(), P2P_SERVER_API);
            Dra2JniLib.draSetP2PConnectType(device.searchSession, device.p2pRelayType());
        }

        if (device.isEncrypt)
        {
            final byte[] id = Dra2JniLib.stringToByteArr(device.tempId);
            final byte[] pw = Dra2JniLib.stringToByteArr(device.tempPw);
            Dra2JniLib.draSetLoginCrypted(device.searchSession, device.connectAddress(), device.connectPort(), id, pw, 10);
        }
        else Dra2JniLib.draSetLogin(device.searchSession, device.connectAddress(), device.connectPort(), device.tempId, device.tempPw, 10);

        Dra2JniLib.draSetCb(device.searchSession, 1);
        // The event-only filter must be set before connecting, so the loaded index matches the
        // onlyEventRecords setting.
        Dra2JniLib.draSearchSetFilterRei(device.searchSession, (device.onlyEventRecords ? 1 : 0));
        // On success isConnecting stays set until onCbSearch type 65537 arrives; the main handler
        // then loads the search data, and the play connect waits for that load to finish.
        final int result = Dra2JniLib.draSearchConnect(device.searchSession);
        if (result != 0)
        {
            Log.w(TAG, "Failed to connect search: " + result);

            device.isConnecting = false;
            device.preDisconnectPlay = true;

            // As with live, the first failure releases the search session for one retry, and the
            // second reports the failure and marks the device failed.
            if (device.retryable)
            {
                device.retryable = false;

                final Message message = Message.obtain(workHandler, EVENT_RELEASE_SEARCH);
                message.obj = device;
                message.sendToTarget();
            }
            else
            {
                device.hasFailureFlag = true;
                final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Needs the search session, since the play session is created from its client id and started
     * against it. tryToConnect therefore schedules play only after search is connected.
     */
    private void connectPlay(final DeviceInfo device)
    {
        if (device == null) return;

        if (!device.reserveConnectPlay || device.isConnecting || device.isDisconnecting || device.preDisconnectLive || device.preDisconnectPlay) return;
        device.postDisconnectPlay = false;

        // draClientId reads the client id from the existing search session, so play is tied to
        // that search connection.
        if (device.playSession == 0) device.playSession = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(device.searchSession));
        if (device.isPlayConnected()) return;

        device.isConnecting = true;

        if (DebugUtils.isDebugMode)
        {
            switch (device.connectionType)
            {
                case 1:
                    Log.i(TAG, "Connect play by magic IP (old): " + device.magicIp);
                    break;
                case 7:
                    Log.i(TAG, "Connect play by magic IP: " + "(new)" + device.magicIp);
                    break;
                case 2:
                    Log.i(TAG, "Connect play by public IP: " + device.publicIp + ":" + device.publicPort);
                    break;
                case 3:
                    Log.i(TAG, "Connect play by local IP: " + device.localIp + ":" + device.localPort);
                    break;
                case 4:
                    Log.i(TAG, "Connect play by relay (old): " + device.magicIp);
                    break;
                case 5:
                    Log.i(TAG, "Connect play by magic IP (old, switched): " + device.magicIp);
                    break;
                case 6:
                    Log.i(TAG, "Connect play by relay (old, switched): " + device.magicIp);
                    break;
                case 8:
                    Log.i(TAG, "Connect play by relay: " + "(new)" + device.magicIp);
                    break;
                case 9:
                    Log.i(TAG, "Connect play by magic IP (new, switched): " + device.magicIp);
                    break;
                case 10:
                    Log.i(TAG, "Connect play by relay (new, switched): " + device.magicIp);
                    break;
                case 11:
                    Log.i(TAG, "Connect live by user data: " + device.userAddr + ":" + device.userPort);
                    break;
            }
        }

        if (device.connectionType == 0)
        {
            device.isConnecting = false;
            device.draReasonCode = 15;
            device.draReasonText = null;

            final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
            message.obj = device;
            message.sendToTarget();
            return;
        }
        else if (device.isP2PConnectionType())
        {
            Dra2JniLib.draSetP2PMaster(device.playSession, device.getP2PServerURL(), device.getP2PServerPort(), P2P_SERVER_API);
            Dra2JniLib.draSetP2PConnectType(device.playSession, device.p2pRelayType());
        }

        Dra2JniLib.draPlayDecodeInstance(device.playSession, 1);
        Dra2JniLib.draSetCb(device.playSession, 2);
        Dra2JniLib.draPlaySetAvCb(device.playSession);
        Dra2JniLib.draPlaySetEventCb(device.playSession);
        Dra2JniLib.draPlaySetDecMode(device.playSession, 0);
        // Event-only playback follows the same onlyEventRecords flag as the search filter.
        Dra2JniLib.draPlaySetErecOnly(device.playSession, device.onlyEventRecords ? 1 : 0);

        final int result = Dra2JniLib.draPlayStart(device.playSession, device.searchSession);
        if (result != 0)
        {
            Log.w(TAG, "Failed to start play: " + result);

            device.isConnecting = false;
            device.preDisconnectPlay = true;

            // One retry after releasing the play session, as with live and search.
            if (device.retryable)
            {
                device.retryable = false;

                final Message message = Message.obtain(workHandler, EVENT_RELEASE_PLAY);
                message.obj = device;
                message.sendToTarget();
            }
            else
            {
                final Message message = Message.obtain(mainHandler, EVENT_CONNECT_FAIL);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }
    // endregion

    // region Disconnect
    private void disconnectLive(final DeviceInfo device)
    {
        if (device == null) return;

        if (device.isConnecting || device.isDisconnecting) return;

        if (device.postDisconnectLive)
        {
            if (device.reserveConnectLive)
            {
                device.postDisconnectLive = false;
                if (!device.preDisconnectLive) return;
            }
        }
        else if (!device.preDisconnectLive) return;

        // Audio and video are stopped before the session is stopped, so the stream flags are reset
        // on this path too.
        stopStream(device);

        if (!device.isLiveConnected()) return;

        device.isDisconnecting = true;

        // A zero result means the stop started; onCbLive type 65538 clears isDisconnecting and
        // continues the chain.
        final int result = Dra2JniLib.draLiveStop(device.liveSession);
        // When the stop call fails, the session is treated as disconnected and the main handler is
        // told directly, so the chain can go on to releasing it.
        if (result != 0)
        {
            Log.w(TAG, "Failed to disconnect live: " + device.name + " (" + result + ")");

            device.isDisconnecting = false;
            device.liveConnected = false;
            device.playLive = false;

            final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_LIVE);
            message.obj = device;
            message.sendToTarget();
        }
    }

    /**
     * Same flag rules as disconnectLive, using the play reservation flags, which also cover
     * search.
     */
    private void disconnectSearch(final DeviceInfo device)
    {
        if (device == null) return;

        if (device.isConnecting || device.isDisconnecting) return;

        if (device.postDisconnectPlay)
        {
            if (device.reserveConnectPlay)
            {
                device.postDisconnectPlay = false;
                if (!device.preDisconnectPlay) return;
            }
        }
        else if (!device.preDisconnectPlay) return;

        // Cleared before the connection check, so a play start cannot use a day index from a
        // search session that is being torn down.
        device.playPrepared = false;

        if (!device.isSearchConnected()) return;

        device.isDisconnecting = true;

        final int result = Dra2JniLib.draSearchDisconnect(device.searchSession);
        if (result != 0)
        {
            Log.w(TAG, "Failed to disconnect search: " + device.name + " (" + result + ")");

            device.isDisconnecting = false;
            device.searchConnected = false;
            device.playPrepared = false;
            device.playSearch = false;

            final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        }
    }

    /**
     * Same flag rules as disconnectSearch. The stream is stopped first, because playback may be
     * showing on this session.
     */
    private void disconnectPlay(final DeviceInfo device)
    {
        if (device == null) return;

        if (device.isConnecting || device.isDisconnecting) return;

        if (device.postDisconnectPlay)
        {
            if (device.reserveConnectPlay)
            {
                device.postDisconnectPlay = false;
                if (!device.preDisconnectPlay) return;
            }
        }
        else if (!device.preDisconnectPlay) return;

        stopStream(device);
        device.playPrepared = false;

        if (!device.isPlayConnected()) return;

        device.isDisconnecting = true;

        final int result = Dra2JniLib.draPlayStop(device.playSession);
        if (result != 0)
        {
            Log.w(TAG, "Failed to disconnect play: " + device.name + " (" + result + ")");

            device.isDisconnecting = false;
            device.playConnected = false;
            device.playPrepared = false;
            device.playSearch = false;

            final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
        }
    }
    // endregion

    // region Release
    private void releaseLive(final DeviceInfo device)
    {
        if (device == null) return;

        device.playLive = false;
        if (device.liveSession != 0) Dra2JniLib.draLiveDelete(device.liveSession);
        device.liveConnected = false;
        device.liveSession = 0;

        final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_LIVE);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Release for play; the playback flags are reset along with the session.
     */
    private void releasePlay(final DeviceInfo device)
    {
        if (device == null) return;

        device.playPrepared = false;
        device.playSearch = false;
        if (device.playSession != 0) Dra2JniLib.draPlayDelete(device.playSession);
        device.playConnected = false;
        device.playSession = 0;

        final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_PLAY);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Release for search; playPrepared is reset because the day index belonged to this session.
     */
    private void releaseSearch(final DeviceInfo device)
    {
        if (device == null) return;

        device.playPrepared = false;
        device.playSearch = false;
        if (device.searchSession != 0) Dra2JniLib.draSearchDelete(device.searchSession);
        device.searchConnected = false;
        device.searchSession = 0;

        final Message message = Message.obtain(mainHandler, EVENT_DISCONNECT_SEARCH);
        message.obj = device;
        message.sendToTarget();
    }

    /**
     * Moves to the first missing part: live, then search, then play. Each step reports back to the
     * main handler, which calls this again. Example with live and play reserved: live connects;
     * the live result brings a search connect; the search result loads data; the load result
     * (131075) brings a play connect; and the play result finds everything connected and calls
     * onConnected.
     */
    private void tryToConnect(final DeviceInfo device)
    {
        if (device == null || !device.isConnectionReserved())
        {
            if (DebugUtils.isDebugMode) Log.w(TAG, "Device has no connect flag");
            return;
        }
        // A pending pre-disconnect wins; the main handler runs the disconnect chain first and
        // returns here once it clears.
        if (device.preDisconnectLive || device.preDisconnectPlay)
        {
            if (DebugUtils.isDebugMode) Log.w(TAG, "Device has pre disconnect flag, waiting for");
            return;
        }

        if (device.isConnecting || device.isDisconnecting)
        {
            if (DebugUtils.isDebugMode) Log.i(TAG, device.name + " device process " + (device.isConnecting ? "connecting" : "disconnecting") + ". Wait for connect.");
            return;
        }

        if (!device.isLiveConnected() && device.reserveConnectLive)
        {
            final Message message = Message.obtain(workHandler, EVENT_CONNECT_LIVE);
            message.obj = device;
            message.sendToTarget();
        }
        else if (!device.isSearchConnected() && device.reserveConnectPlay)
        {
            final Message message = Message.obtain(workHandler, EVENT_CONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        }
        else if (!device.isPlayConnected() && device.reserveConnectPlay)
        {
            final Message message = Message.obtain(workHandler, EVENT_CONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
        }
        else
        {
            // Everything reserved is connected: reservations are cleared so later step results do
            // not start new connects.
            device.isConnecting = false;
            device.reserveConnectLive = false;
            device.reserveConnectPlay = false;

            if (DebugUtils.isDebugMode) Log.v(TAG, device.name + " device connection complete");
            if (listener != null) listener.onConnected(device);
        }
    }

    /**
     * Tears down in a fixed order: stop play, release play, stop search, release search, then stop
     * and release live. Each stop or release reports back to the main handler, which calls this
     * again. A stopped session is released only while the play or live disconnect is still
     * reserved.
     */
    private void tryToDisconnect(final DeviceInfo device, final int errorCode)
    {
        if (device == null || !device.isDisconnectionReserved())
        {
            if (DebugUtils.isDebugMode) Log.w(TAG, "Device has no disconnect flag");
            return;
        }

        if (device.isConnecting || device.isDisconnecting)
        {
            if (DebugUtils.isDebugMode) Log.i(TAG, device.name + " device process " + (device.isConnecting ? "connecting" : "disconnecting") + ". Wait for disconnect.");
            return;
        }

        if (device.isPlayConnected() && device.isDisconnectionPlayReserved())
        {
            final Message message = Message.obtain(workHandler, EVENT_DISCONNECT_PLAY);
            message.obj = device;
            message.sendToTarget();
        }
        else if (device.isDisconnectionPlayReserved() && device.playSession != 0)
        {
            final Message message = Message.obtain(workHandler, EVENT_RELEASE_PLAY);
            message.obj = device;
            message.sendToTarget();
        }
        else if (device.isSearchConnected() && device.isDisconnectionPlayReserved())
        {
            final Message message = Message.obtain(workHandler, EVENT_DISCONNECT_SEARCH);
            message.obj = device;
            message.sendToTarget();
        }
        else if (device.isDisconnectionPlayReserved() && device.searchSession != 0)
        {
            final Message message = Message.obtain(workHandler, EVENT_RELEASE_SEARCH);
            message.obj = device;
            message.sendToTarget();
        }
        else
        {
            // The search and play side is finished, so its flags are cleared before the live side
            // is handled.
            device.preDisconnectPlay = false;
            device.postDisconnectPlay = false;

            if (device.isLiveConnected() && device.isDisconnectionLiveReserved())
            {
                final Message message = Message.obtain(workHandler, EVENT_DISCONNECT_LIVE);
                message.obj = device;
                message.sendToTarget();
            }
            else if (device.isDisconnectionLiveReserved() && device.liveSession != 0)
            {
                final Message message = Message.obtain(workHandler, EVENT_RELEASE_LIVE);
                message.obj = device;
                message.sendToTarget();
            }
            else
            {
                // Nothing left to stop or release. EVENT_DISCONNECTED lets the main handler start
                // a pending connect or tell the listener that the device disconnected.
                device.isDisconnecting = false;
                device.preDisconnectLive = false;
                device.postDisconnectLive = false;

                if (DebugUtils.isDebugMode) Log.v(TAG, device.name + " device disconnection complete");

                final Message message = Message.obtain(mainHandler, EVENT_DISCONNECTED);
                message.obj = device;
                message.sendToTarget();
            }
        }
    }

    /**
     * Marks every part as not connected and sets both pre-disconnect flags, then starts the
     * disconnect chain. A step already in progress is cut short by clearing isConnecting and
     * isDisconnecting.
     */
    private void resetConnection(final DeviceInfo device)
    {
        if (DebugUtils.isDebugMode) Log.w(TAG, "[CONN - DRA] DRA connection forced reset");

        device.isConnecting = false;
        device.isDisconnecting = false;

        device.preDisconnectLive = true;
        device.preDisconnectPlay = true;
        device.liveConnected = false;
        device.searchConnected = false;
        device.playConnected = false;

        tryToDisconnect(device, 0);
    }
    // endregion

    // region Util
    private String readDeviceUniqueKey()
    {
        // Reads the device key from the library after onCbLive type 458882; the first character of
        // the result is a status flag.
        return Dra2JniLib.byteArrToString(Dra2JniLib.getDeviceUniqueKey());
    }

    private String readReleaseNote()
    {
        return Dra2JniLib.byteArrToString(Dra2JniLib.getReleaseNote());
    }
    // endregion

    // region Background Process
    private void backgroundTaskMain(final DeviceInfo device)
    {
        if (DebugUtils.isDebugMode) Log.i(TAG, "[CONN - DRA] Background process: " + device.name);
        backgroundProcessDevice = device;

        if (device.isLiveConnected())
        {
            if (device.isPushTokenDeleteProcessing)
            {
                // Removes the current FCM token from the device; onCbLive type 458885 clears the
                // delete flag and calls this method again.
                Dra2JniLib.draLiveRemovePushToken(device.liveSession, GlobalVariables.fcmToken());
                return;
            }
            else if (device.isPushSupport && device.tokenSetTime == 0)
            {
                // A token time of 0 means push support was never checked. The support callback
                // sets tokenSetTime to 1, so this branch is not taken again.
                checkSupportPushNotification(device);
                return;
            }
            else if (device.isPushSupport && device.isPushTokenUpdateProcessing)
            {
                // A nonzero return means no request was sent, so the update flag is dropped and
                // the next task is chosen at once, without waiting for a callback.
                if (registerPushToken(device, GlobalVariables.fcmToken(), GlobalVariables.oldToken()) != 0)
                {
                    device.isPushTokenUpdateProcessing = false;
                    backgroundTaskMain(device);
                }
                return;
            }
            else if (device.isFirmwareVersionProcessing)
            {
                // isVersionUpdate is set by an earlier support check, so a device known to support
                // updates goes straight to the version check.
                if (device.isVersionUpdate) checkFwVersionUpdate(device);
                else checkUpdateSupport(device);
                return;
            }
            else if (!device.hasForegroundFlag)
            {
                Database.updateDevice(device, true);
                disconnectDevice(device);
                return;
            }
        }
        else if (!device.hasFailureFlag && (device.isPushTokenUpdateProcessing || device.isPushTokenDeleteProcessing || device.isFirmwareVersionProcessing))
        {
            if (!device.isDataLoaded) Database.getAdditionalInfo(device);
            connectDevice(device, true, false);
            return;
        }

        // The device is finished or skipped: all work flags are cleared, it leaves deleteStack if
        // it was there, and the next device is started unless processing was stopped.
        device.isPushTokenUpdateProcessing = false;
        device.isPushTokenDeleteProcessing = false;
        device.isFirmwareVersionProcessing = false;

        device.hasBackgroundProcessFlag = false;
        backgroundProcessDevice = null;
        deleteStack.remove(device);

        if (allowBackgroundProcessing) startBackgroundProcess();
    }
    // endregion

    private DeviceInfo findLiveDevice(final long session)
    {
        final DeviceInfo result = GlobalVariables.findLiveDevice(session);
        if (result != null) return result;

        final long key = session & 0x7FFFFFFF;

        if (backgroundProcessDevice != null && (backgroundProcessDevice.liveSession & 0x7FFFFFFF) == key) return backgroundProcessDevice;

        for (final DeviceInfo info : deleteStack)
        {
            if ((info.liveSession & 0x7FFFFFFF) == key) return info;
        }
        return null;
    }

    /**
     * Stores the library's reason code and text for a failed session. A code of 0 is replaced with
     * -1 and "Unknown", so a failure is never left looking like success.
     */
    public void getReason(final DeviceInfo device, final long session)
    {
        if (device != null && session != 0)
        {
            // The buffer's capacity of 512 is passed as the maximum length the library may write.
            final StringBuffer reason = new StringBuffer(512);
            device.draReasonCode = Dra2JniLib.draGetReason(session, reason, reason.capacity());
            device.draReasonText = reason.toString();

            Log.w(TAG, "DRA reason: (" + device.draReasonCode + ") " + device.draReasonText);
            if (DebugUtils.isDebugMode) Log.v(TAG, device.tempId + " / ********");

            if (device.draReasonCode == 0)
            {
                device.draReasonCode = -1;
                device.draReasonText = "Unknown";
            }
        }
    }
    // endregion

    // region Dra2JniLib.DraEventListener
    @Override
    public void onCbLive(long cucSession, int cbType, int error)
    {
        // Callbacks for live sessions. Devices are found through findLiveDevice, so background and
        // deleted devices are covered too. One message is prepared with the device and posted by
        // each case that needs the main handler; the default case posts nothing.
        final DeviceInfo device = findLiveDevice(cucSession);
        if (device == null) return;

        final Message message = Message.obtain(mainHandler);
        message.obj = device;

        switch (cbType)
        {
            case 65537:
                device.isConnecting = false;

                // Error values 138 and 139 are handled the same as 0, so the login counts as a
                // success.
                if (error != 0 && error != 138 && error != 139)
                {
                    // More connection types remain, so only the reason is recorded here; moving on
                    // to the next type is handled in the 65538 branch.
                    if (device.hasMoreConnectionOrder())
                    {
                        if (DebugUtils.isDebugMode) Log.v(TAG, "Failed to connect live by " + device.currentConnectTypeString());
                        getReason(device, cucSession);
                    }
                    else
                    {
                        if (DebugUtils.isDebugMode) Log.e(TAG, "Failed to connect live: (" + error + ") " + device.name);

                        device.liveConnected = false;
                        device.reserveConnectLive = false;
                        device.postDisconnectLive = true;
                        device.playLive = false;

                        getReason(device, cucSession);
                        // For a background device, hasFailureFlag makes the queue skip it, and the
                        // queued step moves on to cleanup and the next device.
                        if (device.hasBackgroundProcessFlag)
                        {
                            device.hasFailureFlag = true;
                            final Message msg = Message.obtain();
                            msg.what = EVENT_BACKGROUND_PROCESS;
                            msg.obj = device;
                            mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                        }

                        message.what = EVENT_CONNECT_FAIL;
                        message.sendToTarget();
                    }
                }
                else
                {
                    // Camera and alarm counts are read from the session on every successful login,
                    // so they track the device's current configuration.
                    device.channelCount(Dra2JniLib.draNumCam(cucSession));
                    device.alarmCount = Dra2JniLib.draNumAlarm(cucSession);
                    device.connectingTypeForDebug = Dra2JniLib.draGetConnectType(cucSession);
                    device.liveConnected = true;
                    device.draReasonCode = 0;
                    device.draReasonText = null;

                    if (DebugUtils.isDebugMode) Log.i(TAG, "Live connection type: " + device.connectingTypeForDebug);
                    if (device.hasBackgroundProcessFlag)
                    {
                        final Message msg = Message.obtain();
                        msg.what = EVENT_BACKGROUND_PROCESS;
                        msg.obj = device;
                        mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                    }

                    // The main handler calls tryToConnect, which continues with search and play or
                    // reports the device as connected.
                    message.what = EVENT_CONNECT_LIVE;
                    message.sendToTarget();
                }
                break;
            case 65538:
                // The session dropped without a disconnect being reserved. If live is still wanted
                // and nothing else is connected, the next connection type is tried after 1000 ms;
                // otherwise it is reported as a connect failure or marked for teardown.
                if (!device.isDisconnectionLiveReserved())
                {
                    if (DebugUtils.isDebugMode) Log.w(TAG, "Disconnect live without disconnecting flag: (" + error + ") " + device.name);
                    getReason(device, cucSession);

                    if (device.reserveConnectLive)
                    {
                        if (device.hasNoConnection() && device.setNextConnectionType())
                        {
                            if (DebugUtils.isDebugMode) Log.i(TAG, "Retry connect to " + device.currentConnectTypeString());

                            device.isConnecting = false;
                            message.what = EVENT_CONNECT_RETRY;
                            mainHandler.sendMessageDelayed(message, 1000);
                            break;
                        }

                        if (DebugUtils.isDebugMode) Log.e(TAG, "Failed to connect live: (" + error + ") " + device.name);

                        device.liveConnected = false;
                        device.reserveConnectLive = false;
                        device.postDisconnectLive = true;
                        device.playLive = false;

                        getReason(device, cucSession);
                        if (device.hasBackgroundProcessFlag)
                        {
                            device.hasFailureFlag = true;
                            final Message msg = Message.obtain();
                            msg.what = EVENT_BACKGROUND_PROCESS;
                            msg.obj = device;
                            mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                        }

                        message.what = EVENT_CONNECT_FAIL;
                        message.sendToTarget();
                        break;
                    }
                    else
                    {
                        device.isConnecting = false;
                        device.reserveConnectLive = false;
                        device.postDisconnectLive = true;
                    }
                }

                // Reached for an expected disconnect and for an unexpected one that was not
                // retried or failed. The error code travels in arg1 to the main handler and the
                // background step.
                device.isDisconnecting = false;
                device.liveConnected = false;

                if (device.hasBackgroundProcessFlag)
                {
                    final Message msg = Message.obtain();
                    msg.what = EVENT_BACKGROUND_PROCESS;
                    msg.obj = device;
                    msg.arg1 = error;
                    mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                }

                message.what = EVENT_DISCONNECT_LIVE;
                message.arg1 = error;
                message.sendToTarget();
                break;
            case 458805:
                getDeviceName(device);

                message.what = EVENT_DVR_NAME_CHANGED;
                message.sendToTarget();
                break;
            // 458800 and 458801 report recording on (arg1 1) and off (arg1 0) to
            // onRecordStateChanged.
            case 458800:
                message.what = EVENT_RECORD_CHANGED;
                message.arg1 = 1;
                message.sendToTarget();
                break;
            case 458801:
                message.what = EVENT_RECORD_CHANGED;
                message.arg1 = 0;
                message.sendToTarget();
                break;
            // The error value carries the panic state, and the listener receives it as true when
            // nonzero.
            case 458792:
                message.what = EVENT_DVR_PANIC_RECORD;
                message.arg1 = error;
                message.sendToTarget();
                break;
            // The token request finished; ProcessCallback reads the device key and reports it.
            case 458882:
                device.isPushTokenUpdateProcessing = false;

                message.what = EVENT_PUSH_DEVICE_KEY;
                message.sendToTarget();
                break;
            // These three types share one handler; the listener hears success when error is 0, and
            // a reason is read only for a nonzero error.
            case 458880:
            case 458886:
            case 458888:
                message.what = EVENT_PUSH_NOTIFY_MODE_CHANGED;
                if (error != 0) getReason(device, cucSession);
                message.arg1 = error;
                message.sendToTarget();
                break;
            // Token deletion finished. The message goes out without delay and already carries the
            // device, so backgroundTaskMain runs again and moves to the next task or to cleanup.
            case 458885:
                device.isPushTokenDeleteProcessing = false;
                message.what = EVENT_BACKGROUND_PROCESS;
                message.sendToTarget();
                break;
            case 458883:
            case 458887:
                message.what = EVENT_PUSH_SETTING_RECEIVED;
                message.sendToTarget();
                break;
            // The error value carries the answer, where 1 means supported. A background device
            // records it and sets tokenSetTime to 1 to mark the check as done. Its token-update
            // flag is also cleared, so no token is registered in this pass.
            case 458884:
                message.what = EVENT_PUSH_SUPPORT;
                message.arg1 = error;
                message.sendToTarget();
                if (device.hasBackgroundProcessFlag)
                {
                    device.isPushTokenUpdateProcessing = false;
                    device.isPushSupport = error == 1;
                    device.tokenSetTime = 1;

                    final Message msg = Message.obtain();
                    msg.what = EVENT_BACKGROUND_PROCESS;
                    msg.obj = device;
                    mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                }
                break;
            // The error value 1 means the device supports update checks. ProcessCallback then
            // checks the version or records that no new firmware is available.
            case 458900:
                device.isVersionUpdate = (error == 1);
                message.what = EVENT_FIRMWARE_UPDATE_SUPPORT_CHECK;
                message.arg1 = error;
                message.sendToTarget();
                break;
            // The error value 1 means new firmware is available. A background device finishes its
            // firmware task here, while the main handler goes on to fetch the server info and
            // release note for the listeners.
            case 458896:
                message.what = EVENT_FIRMWARE_UPDATE_CHECK;
                message.arg1 = error;
                message.sendToTarget();

                if (device.hasBackgroundProcessFlag)
                {
                    device.isFirmwareVersionProcessing = false;
                    device.hasNewFirmware = (error == 1);

                    final Message msg = Message.obtain();
                    msg.what = EVENT_BACKGROUND_PROCESS;
                    msg.obj = device;
                    mainHandler.sendMessageDelayed(msg, BACKGROUND_PROCESS_INTERVAL);
                }
                break;
            case 458898:
                message.what = EVENT_FIRMWARE_UPDATE_INFO;
                message.sendToTarget();
                break;
            case 458899:
                message.what = EVENT_FIRMWARE_UPDATE_NOTE;
                message.sendToTarget();
                break;
            case 458769:
                message.what = EVENT_HEALTH_INFO_UPDATED;
                message.sendToTarget();
                break;
            case 458786:
                message.what = EVENT_SENCAM_DATA_RECEIVED;
                message.sendToTarget();
                break;
            case 458915:
                message.what = EVENT_SET_AUDIO_BACK_CHANNEL;
                message.sendToTarget();
                break;
            case 458914:
                message.what = EVENT_GET_AUDIO_BACK_CHANNEL;
                message.sendToTarget();
                break;
            case 458917:
                message.what = EVENT_REMOVE_AUDIO_BACK_CHANNEL;
                message.sendToTarget();
                break;
            case 458912:
                message.what = EVENT_AUDIO_BACK_CHANNEL_SUPPORT;
                message.arg1 = error;
                message.sendToTarget();
                break;
            case 458913:
                message.what = EVENT_GET_CURRENT_AUDIO_BACK_CHANNEL;
                message.arg1 = error;
                message.sendToTarget();
                break;
            // arg2 of 1 marks this as a list result. The same code posted by onLiveEvent carries
            // no arg2 and instead triggers new list and current-channel requests.
            case 458916:
                message.what = EVENT_GET_AUDIO_BACK_CHANNEL_LIST;
                message.arg1 = error;
                message.arg2 = 1;
                message.sendToTarget();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCbSearch(final long cucSession, final int cbType, final int error)
    {
        // Only devices in the global list are found for search callbacks, unlike onCbLive.
        final DeviceInfo device = GlobalVariables.findSearchDevice(cucSession);
        if (device == null) return;

        final Message message = Message.obtain(mainHandler);
        message.obj = device;

        switch (cbType)
        {
            case 65537:		// 로그인 결과
                device.isConnecting = false;

                // Same success rule as live: error values 138 and 139 count as a successful login.
                if (error != 0 && error != 138 && error != 139)
                {
                    if (device.hasMoreConnectionOrder())
                    {
                        if (DebugUtils.isDebugMode) Log.v(TAG, "Failed to connect search by " + device.currentConnectTypeString());
                        getReason(device, cucSession);
                    }
                    else
                    {
                        if (DebugUtils.isDebugMode) Log.e(TAG, "Failed to connect search: (" + error + ") " + device.name);

                        device.searchConnected = false;
                        device.reserveConnectPlay = false;
                        device.postDisconnectPlay = true;
                        device.playPrepared = false;
                        device.playSearch = false;

                        getReason(device, cucSession);

                        message.what = EVENT_CONNECT_FAIL;
                        message.sendToTarget();
                    }
                }
                else
                {
                    // The main handler answers EVENT_CONNECT_SEARCH with loadSearchData. The play
                    // connect follows when that load reports back as type 131075.
                    device.searchConnected = true;
                    device.draReasonCode = 0;
                    device.draReasonText = null;

                    message.what = EVENT_CONNECT_SEARCH;
                    message.sendToTarget();

                }
                break;
            case 65538:	// 연결 해제 결과
                if (!device.isDisconnectionPlayReserved())
                {
                    if (DebugUtils.isDebugMode) Log.w(TAG, "Disconnect search without disconnecting flag: (" + error + ") " + device.name);
                    getReason(device, cucSession);

                    // While play is still reserved and nothing is connected, the next connection
                    // type is tried after 1000 ms; otherwise the drop ends the search and play
                    // connect with a failure.
                    if (device.reserveConnectPlay)
                    {
                        if (device.hasNoConnection() && device.setNextConnectionType())
                        {
                            if (DebugUtils.isDebugMode) Log.i(TAG, "Retry connect to " + device.currentConnectTypeString());

                            device.isConnecting = false;
                            message.what = EVENT_CONNECT_RETRY;
                            mainHandler.sendMessageDelayed(message, 1000);
                            break;
                        }

                        if (DebugUtils.isDebugMode) Log.e(TAG, "Failed to connect search: (" + error + ") " + device.name);

                        device.searchConnected = false;
                        device.reserveConnectPlay = false;
                        device.postDisconnectPlay = true;
                        device.playPrepared = false;
                        device.playSearch = false;

                        getReason(device, cucSession);

                        message.what = EVENT_CONNECT_FAIL;
                        message.sendToTarget();
                        break;
                    }
                    else
                    {
                        device.isConnecting = false;
                        device.postDisconnectPlay = true;
                    }
                }

                device.isDisconnecting = false;
                device.searchConnected = false;

                message.what = EVENT_DISCONNECT_SEARCH;
                message.arg1 = error;
                message.sendToTarget();
                break;
            // Data index loaded. If play is still reserved and not connected, this continues the
            // connect chain; otherwise a successful load is reported as onSearchDiEnd.
            case 131075:
                if (!device.isPlayConnected() && device.reserveConnectPlay)
                {
                    message.what = EVENT_CONNECT_PLAY;
                    message.sendToTarget();
                }
                else if (error == 0)
                {
                    message.what = EVENT_SEARCH_DI_END;
                    message.sendToTarget();
                }
                break;
            // The day's record index loaded; playPrepared allows startPlayStream to run.
            case 131091:
                if (error == 0)
                {
                    device.playPrepared = true;

                    message.what = EVENT_SEARCH_REI_END;
                    message.sendToTarget();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCbPlay(final long cucSession, final int cbType, final int error)
    {
        final DeviceInfo device = GlobalVariables.findPlayDevice(cucSession);
        if (device == null) return;

        final Message message = Message.obtain(mainHandler);
        message.obj = device;

        switch (cbType)
        {
            case 65537:		// 로그인 결과
                device.isConnecting = false;

                // Play has no fallback connection order, so any login error other than 138 or 139
                // ends the play connect.
                if (error != 0 && error != 138 && error != 139)
                {
                    if (DebugUtils.isDebugMode) Log.e(TAG, "Failed to connect play: (" + error + ") " + device.name);

                    device.playConnected = false;
                    device.playPrepared = false;
                    device.playSearch = false;
                    device.reserveConnectPlay = false;
                    device.postDisconnectPlay = true;

                    getReason(device, cucSession);

                    message.what = EVENT_CONNECT_FAIL;
                    message.sendToTarget();
                }
                else
                {
                    device.channelCount(Dra2JniLib.draNumCam(cucSession));
                    device.alarmCount = Dra2JniLib.draNumAlarm(cucSession);
                    device.playConnected = true;
                    device.draReasonCode = 0;
                    device.draReasonText = null;

                    message.what = EVENT_CONNECT_PLAY;
                    message.sendToTarget();
                }
                break;
            // An unexpected drop clears the play reservation and marks it for post-disconnect; in
            // both cases the main handler then continues the chain.
            case 65538:	// 연결 해제 결과
                if (!device.isDisconnectionPlayReserved())
                {
                    if (DebugUtils.isDebugMode) Log.w(TAG, "Disconnect play without disconnect flag: (" + error + ") " + device.name);
                    getReason(device, cucSession);

                    device.isConnecting = false;
                    device.reserveConnectPlay = false;
                    device.postDisconnectPlay = true;
                }

                device.isDisconnecting = false;
                device.playConnected = false;

                message.what = EVENT_DISCONNECT_PLAY;
                message.arg1 = error;
                message.sendToTarget();
                break;
            // Calls the listener directly from this callback instead of going through mainHandler,
            // passing the error value as the video-loss data.
            case 196611:
                if (listener != null) listener.onVideoLoss(device, error);
                break;
            case 196613:
                message.what = EVENT_RECORD_CHANGED;
                message.arg1 = 1;
                message.sendToTarget();
                break;
            case 196614:
                message.what = EVENT_RECORD_CHANGED;
                message.arg1 = 0;
                message.sendToTarget();
                break;
            case 196612:
                message.what = EVENT_EOF_POPUP;
                message.sendToTarget();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLiveEvent(final long cucSession, final int eventType, final int index, final String description)
    {
        // Only devices in the global list are found. Events for background or deleted devices are
        // ignored.
        final DeviceInfo device = GlobalVariables.findLiveDevice(cucSession);
        if (device == null) return;

        switch (eventType)
        {
            case 4:
            case 6:
            case 7:
                // The channel index becomes a one-bit mask. Example: index 3 gives 0x8.
                if (listener != null) listener.onVideoLoss(device, 0x1 << index);
                break;
            case 3:
                if (listener != null) listener.onPosTextReceived(device, true, index, description);
                break;
            case 8:
                if (index != ACCESS_CONTROL_EVENT_CH)
                {
                    // Reads one status per alarm and packs them into a bit mask. Example: statuses
                    // {1, 0, 1} give 1 + 0 + 4 = 5.
                    final int alarmCount = device.alarmCount;
                    final int[] status = new int[alarmCount];

                    Dra2JniLib.draLiveGetAlarmStatus(cucSession, status);

                    int alarmFlag = 0;
                    for (int i = 0; i < alarmCount; i++) alarmFlag += (status[i] << i);
                    device.alarmFlag = alarmFlag;

                    final Message message = Message.obtain(mainHandler, EVENT_DVR_ALARM_STATE);
                    message.obj = device;
                    message.sendToTarget();
                }
                break;
            case 23:
                // Request the audio back channel list once the pending count runs out
                device.firmwareTeamIsVeryBusyLol--;
                // At zero or below, a list request message without arg2 is posted, so
                // ProcessCallback asks for both the list and the current channel. Once the count
                // is at or below zero, every later type-23 event posts again.
                if (device.firmwareTeamIsVeryBusyLol <= 0)
                {
                    final Message message = Message.obtain(mainHandler, EVENT_GET_AUDIO_BACK_CHANNEL_LIST);
                    message.obj = device;
                    message.sendToTarget();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayEvent(final long cucSession, final int eventType, final int index, final String description)
    {
        final DeviceInfo device = GlobalVariables.findPlayDevice(cucSession);
        if (device == null) return;

        switch (eventType)
        {
            case 1:
                // POS text from playback is reported with the live flag set to false.
                if (listener != null) listener.onPosTextReceived(device, false, index, description);
                break;
            default:
                break;
        }
    }
    // endregion

    // region Inner Classes
    private class WorkerCallback implements Handler.Callback
    {
        /**
         * Runs the blocking session steps on the worker thread, one message at a time.
         */
        @Override
        public boolean handleMessage(final Message msg)
        {
            DeviceInfo device = null;

            // A msg.obj that is not a DeviceInfo is caught here and ends up as the null-device log
            // below.
            try { device = (DeviceInfo) msg.obj; }
            catch (final Exception e)
            {
                e.printStackTrace();
            }

            if (device == null)
            {
                Log.e(TAG, "No device info: " + msg.what);
                return false;
            }

            // Removes later copies of the same step for the same device, so several requests
            // queued together run once.
            workHandler.removeMessages(msg.what, msg.obj);
            switch (msg.what)
            {
                case EVENT_CONNECT_LIVE:
                    connectLive(device);
                    break;
                case EVENT_CONNECT_SEARCH:
                    connectSearch(device);
                    break;
                case EVENT_CONNECT_PLAY:
                    connectPlay(device);
                    break;
                case EVENT_DISCONNECT_LIVE:
                    disconnectLive(device);
                    break;
                case EVENT_DISCONNECT_SEARCH:
                    disconnectSearch(device);
                    break;
                case EVENT_DISCONNECT_PLAY:
                    disconnectPlay(device);
                    break;
                case EVENT_RELEASE_LIVE:
                    releaseLive(device);
                    break;
                case EVENT_RELEASE_SEARCH:
                    releaseSearch(device);
                    break;
                case EVENT_RELEASE_PLAY:
                    releasePlay(device);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run, which does nothing for a
            // plain Handler.
            return false;
        }
    }

    /**
     * Runs on mainHandler's thread. It chooses the next connect or disconnect step after each
     * result and calls the listeners, so listener calls for connection state happen in the order
     * steps finish.
     */
    private class ProcessCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(final Message msg)
        {
            DeviceInfo device = null;

            try { device = (DeviceInfo) msg.obj; }
            catch (final Exception e)
            {
                e.printStackTrace();
            }

            if (device == null)
            {
                Log.e(TAG, "No device info: " + msg.what);
                return false;
            }

            // Same de-duplication as the worker: repeated messages with this code and device are
            // dropped.
            mainHandler.removeMessages(msg.what, msg.obj);
            switch (msg.what)
            {
                case EVENT_BACKGROUND_PROCESS:
                    // Also drops pending background steps for other devices, so the queue never
                    // has two steps waiting.
                    mainHandler.removeMessages(EVENT_BACKGROUND_PROCESS);
                    backgroundTaskMain(device);
                    break;
                case EVENT_CONNECT_SEARCH:
                    // Search just connected; its data index is loaded before play is connected or
                    // search results are shown.
                    loadSearchData(device);
                    break;
                case EVENT_CONNECT_LIVE:
                case EVENT_CONNECT_RETRY:
                case EVENT_CONNECT_PLAY:
                    // Pending pre-disconnects come first, then pending connects, then
                    // post-disconnects. A teardown forced by a failure therefore finishes before
                    // any retry.
                    if (device.preDisconnectLive || device.preDisconnectPlay) tryToDisconnect(device, 0);
                    else if (device.reserveConnectLive || device.reserveConnectPlay) tryToConnect(device);
                    else if (device.postDisconnectLive || device.postDisconnectPlay) tryToDisconnect(device, 0);
                    break;
                case EVENT_CONNECT_FAIL:
                    // If neither live nor play is connected, disconnectDevice clears the
                    // reservations and releases any sessions left from the attempt.
                    if (listener != null) listener.onConnectFailed(device);
                    if (!device.isLiveConnected() && !device.isPlayConnected()) disconnectDevice(device);
                    break;
                case EVENT_REQUEST_CONNECT_INFO:
                    if (listener != null) listener.onConnectInfoRequested(device);
                    break;
                case EVENT_RECORD_CHANGED:
                    if (listener != null) listener.onRecordStateChanged(device, msg.arg1 == 1);
                    break;
                case EVENT_DVR_ALARM_STATE:
                    // Alarm and panic changes are not reported while live is being disconnected.
                    if (listener != null && !device.isDisconnectionLiveReserved()) listener.onAlarmStateChanged(device);
                    break;
                case EVENT_DVR_PANIC_RECORD:
                    if (listener != null && !device.isDisconnectionLiveReserved()) listener.onPanicStateChanged(device, msg.arg1 != 0);
                    break;
                case EVENT_SEARCH_DI_END:
                    // Search results are not reported while the play side is being disconnected.
                    if (listener != null && !device.isDisconnectionPlayReserved()) listener.onSearchDiEnd(device);
                    break;
                case EVENT_SEARCH_REI_END:
                    if (listener != null && !device.isDisconnectionPlayReserved()) listener.onSearchReiEnd(device);
                    break;
                case EVENT_FIRMWARE_UPDATE_SUPPORT_CHECK:
                    // Supported devices continue to the version check. For unsupported ones the
                    // check is stamped as done today, so setTokenUpdateFlag does not queue them
                    // again that day, and any background run moves on.
                    if (device.isVersionUpdate) checkFwVersionUpdate(device);
                    else
                    {
                        device.hasNewFirmware = false;
                        device.checkFwUpdateTime = ConvertUtils.removeTimeFromMillis(false, System.currentTimeMillis());
                        if (listener != null) listener.onFirmwareVersionUpdated(device);

                        if (device.hasBackgroundProcessFlag)
                        {
                            device.isFirmwareVersionProcessing = false;

                            final Message mssage = Message.obtain();
                            mssage.what = EVENT_BACKGROUND_PROCESS;
                            mssage.obj = device;
                            mainHandler.sendMessageDelayed(mssage, BACKGROUND_PROCESS_INTERVAL);
                        }
                    }
                    break;
                case EVENT_FIRMWARE_UPDATE_CHECK:
                    // On new firmware the chain continues with server info and release note, and
                    // the listeners are told at the end. Otherwise they are told now.
                    device.hasNewFirmware = (msg.arg1 == 1);
                    device.checkFwUpdateTime = ConvertUtils.removeTimeFromMillis(false, System.currentTimeMillis());
                    if (device.hasNewFirmware) getUpdateServerInfo(device);
                    else
                    {
                        if (listener != null) listener.onFirmwareVersionUpdated(device);
                        if (backgroundListener != null) backgroundListener.onFirmwareVersion(device);
                    }
                    break;
                case EVENT_FIRMWARE_UPDATE_INFO:
                    getUpdateReleaseNote(device);
                    break;
                case EVENT_FIRMWARE_UPDATE_NOTE:
                    // The note is read from the library once the note callback arrives, then both
                    // listeners are told.
                    device.releaseNote = readReleaseNote();
                    if (listener != null) listener.onFirmwareVersionUpdated(device);
                    if (backgroundListener != null) backgroundListener.onFirmwareVersion(device);
                    break;
                case EVENT_HEALTH_INFO_UPDATED:
                    break;
                case EVENT_DISCONNECT_LIVE:
                case EVENT_DISCONNECT_PLAY:
                case EVENT_DISCONNECT_SEARCH:
                case EVENT_DISCONNECTED:
                    // Same priority as the connect results. When no flag is left the disconnect is
                    // final, and a nonzero error code in arg1 is reported as onDisconnectByError.
                    if (device.preDisconnectLive || device.preDisconnectPlay) tryToDisconnect(device, msg.arg1);
                    else if (device.reserveConnectLive || device.reserveConnectPlay) tryToConnect(device);
                    else if (device.postDisconnectLive || device.postDisconnectPlay) tryToDisconnect(device, msg.arg1);
                    else if (listener != null)
                    {
                        if (msg.arg1 != 0) listener.onDisconnectByError(device, msg.arg1);
                        else listener.onDisconnected(device);
                    }
                    break;
                case EVENT_EOF_POPUP:
                    if (listener != null && !device.isDisconnectionPlayReserved()) listener.onEndOfStream(device);
                    break;
                case EVENT_PUSH_SETTING_RECEIVED:
                    final int[] setting = Dra2JniLib.getPushSendMode();
                    // The listener receives the parsed setting even when it is invalid, but only a
                    // valid one replaces the device's stored pushSettingInfo.
                    final PushSettingInfo settingInfo = new PushSettingInfo(setting);

                    if (settingInfo.isValid()) device.pushSettingInfo = settingInfo;
                    if (listener != null) listener.onPushSendModeReceived(device, settingInfo);
                    break;
                case EVENT_PUSH_DEVICE_KEY:
                    final String key = readDeviceUniqueKey();
                    boolean keyValid = false;
                    String deviceKey = "";
                    // Example: "1A7F" gives keyValid true and deviceKey "A7F"; "0A7F" gives false
                    // with "A7F"; an empty or null key gives false with "".
                    if (key != null && !key.isEmpty())
                    {
                        final char keyStatus = key.charAt(0); // 0/1
                        keyValid = (keyStatus == '1'); // '1'이면 OK
                        deviceKey = key.substring(1); // 실제 deviceKey 만 추출
                    }

                    // A background run stores the key only when it is valid. It stamps
                    // tokenSetTime with the current time, which setTokenUpdateFlag later compares
                    // against.
                    if (device.hasBackgroundProcessFlag)
                    {
                        if (keyValid) device.deviceId = deviceKey;
                        device.isPushTokenUpdateProcessing = false;
                        device.tokenSetTime = System.currentTimeMillis();

                        final Message mssage = Message.obtain();
                        mssage.what = EVENT_BACKGROUND_PROCESS;
                        mssage.obj = device;
                        mainHandler.sendMessageDelayed(mssage, BACKGROUND_PROCESS_INTERVAL);
                    }

                    // Both listeners hear about every token result, in foreground and background
                    // runs.
                    if (listener != null) listener.onPushTokenSet(device, deviceKey, keyValid);
                    if (backgroundListener != null) backgroundListener.onTokenUpdated(device);
                    break;
                case EVENT_PUSH_SUPPORT:
                    if (listener != null) listener.onPushSupport(device, msg.arg1 == 1);
                    break;
                case EVENT_PUSH_NOTIFY_MODE_CHANGED:
                    if (listener != null) listener.onPushSendModeChanged(device, msg.arg1 == 0);
                    break;
                case EVENT_AUDIO_BACK_CHANNEL_SUPPORT:
                    device.supportAudioBackChannel = msg.arg1;
                    // Support value 1 leads to reading the current channel, and the listener is
                    // told when that answer arrives. Other values are reported to the listener at
                    // once.
                    if (device.supportAudioBackChannel == 1)
                    {
                        getCurrentAudioBackChannel(device);
                    }
                    else
                    {
                        if (listener != null) listener.onAudioBackChannelUpdated(device);
                    }
                    break;
                case EVENT_AUDIO_BACK_CHANNEL_CHANGED:
                    if (listener != null) listener.onAudioBackChannelUpdated(device);
                    break;
                case EVENT_GET_CURRENT_AUDIO_BACK_CHANNEL:
                    device.currentAudioBackChannel = msg.arg1;
                    if (listener != null) listener.onAudioBackChannelUpdated(device);
                    break;
                // After any set, remove or get result, the current channel is read again, so
                // currentAudioBackChannel follows the device.
                case EVENT_REMOVE_AUDIO_BACK_CHANNEL:
                case EVENT_SET_AUDIO_BACK_CHANNEL:
                case EVENT_GET_AUDIO_BACK_CHANNEL:
                    getCurrentAudioBackChannel(device);
                    break;
                case EVENT_GET_AUDIO_BACK_CHANNEL_LIST:
                    // arg2 of 1 carries a list result to store. Without it, both the list and the
                    // current channel are requested.
                    if (msg.arg2 == 1)
                    {
                        device.availableAudioBackChannel = msg.arg1;
                        if (listener != null) listener.onAudioBackChannelUpdated(device);
                    }
                    else
                    {
                        getCurrentAudioBackChannelList(device);
                        getCurrentAudioBackChannel(device);
                    }
                    break;
                case EVENT_SENCAM_DATA_RECEIVED:
                case EVENT_RELEASE_LIVE:
                case EVENT_RELEASE_PLAY:
                case EVENT_RELEASE_SEARCH:
                default:
                    break;
            }
            return false;
        }
    }
    // endregion

    // region Listener Interfaces
    public interface OnBackgroundListener
    {
        /**
         * Called after the device key is read once a token is registered, in foreground and
         * background runs alike.
         */
        void onTokenUpdated(final DeviceInfo deviceInfo);

        /**
         * Called when a firmware check finds no new firmware, or after the release note of a new
         * version has been read.
         */
        void onFirmwareVersion(final DeviceInfo deviceInfo);
    }
    // endregion
}

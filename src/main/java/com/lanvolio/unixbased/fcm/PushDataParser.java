/*
 * Turns one push's data map into an Android notification and records what the push says about a
 * device. The constructor snapshots the sound and vibration preferences, takes a notification ID
 * from the clock and parses the map in three ordered steps. Those steps are: text fields, an
 * EventInfo built from the event keys, then device addresses, which are decrypted through
 * Dra2JniLib and kept only if the result is connectible. createNotification saves the event and
 * any addresses for matching registered devices, builds the notification for the running Android
 * version and passes it to the registered listener, which does the actual posting. A valid event
 * push whose device ID matches no registered device produces no notification.
 */
package com.lanvolio.unixbased.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.AppUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PushDataParser {
    private static final String TAG = "3R_FCM";

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "body";
    private static final String EXTRA_CONTENTS = "contents";
    private static final String EXTRA_SCHEME = "scheme";

    //Event part.
    private static final String EXTRA_DEVICE_ID = "device_ix";
    private static final String EXTRA_EVENT_CODE = "event_code";
    private static final String EXTRA_EVENT_PARAM = "event_param";
    private static final String EXTRA_EVENT_TIME = "event_time";
    private static final String EXTRA_EVENT_CHANNEL = "event_channel";

    //Connection part.
    private static final String EXTRA_CONNECTION_P2P = "device_magicip";
    /**
     * The values under these connection keys, the port included, are passed through
     * Dra2JniLib.decryptString before use.
     */
    private static final String EXTRA_CONNECTION_PUBLIC = "device_wanip";
    private static final String EXTRA_CONNECTION_PORT = "device_port";
    private static final String EXTRA_CONNECTION_LOCAL = "device_ip";
    private final Context context;

    private final Map<String, String> bundle;

    /**
     * Read once per parser from preferences, so a later change to the preferences does not affect
     * a parser that is already built.
     */
    private final boolean useSound, useVibration;
    private final String ringtoneUri;
    private final int notificationId, largeIcon, smallIcon;

    /**
     * contents holds the expanded text; parseCommonData may copy it from message.
     */
    private CharSequence title, message, contents;
    private String scheme;
    /**
     * Non-null only when the push carries a device ID and addresses that make a connectible
     * DeviceInfo.
     */
    private DeviceInfo connectionData;
    /**
     * Always set by parseEventData, even when no event keys are present; whether it is usable is
     * checked later through isValid.
     */
    private EventInfo pushData;

    private OnNotificationPreparedListener listener;

    public PushDataParser(Context context, Map<String, String> bundle) {
        listener = null;
        title = message = contents = null;
        scheme = null;
        connectionData = null;
        pushData = null;

        this.context = context;
        this.bundle = bundle;
        SharedPreferences preference = Preference.getPreference(context);
        useSound = preference.getBoolean("useRingtone", true);
        useVibration = preference.getBoolean("useVibration", true);
        ringtoneUri = preference.getString("ringtoneUri", null);

        // The low 32 bits of the current time in milliseconds, so the value can be negative. It
        // doubles as the PendingIntent request code.
        notificationId = (int)System.currentTimeMillis();
        largeIcon = R.mipmap.ic_launcher;
        smallIcon = R.mipmap.icon_push_noti;

        // Order matters: parseEventData copies the title and message set by parseCommonData, and
        // parseConnectionData needs the device ID held in pushData.
        parseCommonData();
        parseEventData();
        parseConnectionData();
    }

    private void parseCommonData() {
        title = bundle.get(EXTRA_TITLE);
        message = bundle.get(EXTRA_MESSAGE);
        contents = bundle.get(EXTRA_CONTENTS);
        scheme = bundle.get(EXTRA_SCHEME);
        // A body longer than 30 characters with no contents also becomes the expanded text. For
        // example, a 45-character body with empty contents shows the full body in big-text style,
        // while a 20-character body leaves contents empty.
        if (message != null && message.length() > 30) {
            if (contents == null || contents.length() == 0) {
                contents = message;
            }
        }
    }

    private void parseEventData() {
        // -1 is the fallback value passed to ConvertUtils.toInteger for the channel.
        int channel = ConvertUtils.toInteger(bundle.get(EXTRA_EVENT_CHANNEL), -1);
        pushData = new EventInfo();
        pushData.deviceId = bundle.get(EXTRA_DEVICE_ID);
        pushData.code = bundle.get(EXTRA_EVENT_CODE);
        pushData.param = bundle.get(EXTRA_EVENT_PARAM);
        pushData.time = bundle.get(EXTRA_EVENT_TIME);
        pushData.channel = channel;
        pushData.timeNormalize();
        if (title != null)
            pushData.title = title.toString();
        if (message != null)
            pushData.message = message.toString();
    }

    private void parseConnectionData() {
        // Connection data belongs to a device, so a push without a device ID skips this step.
        if (pushData == null || pushData.deviceId == null || pushData.deviceId.isEmpty())
            return;
        DeviceInfo tempInfo = new DeviceInfo();
        tempInfo.deviceId = pushData.deviceId;
        String magicIp = bundle.get(EXTRA_CONNECTION_P2P);
        String publicIp = bundle.get(EXTRA_CONNECTION_PUBLIC);
        String localIp = bundle.get(EXTRA_CONNECTION_LOCAL);
        String portStr = bundle.get(EXTRA_CONNECTION_PORT);
        // The port is decrypted only when present; a null or empty string goes to toInteger
        // unchanged. The one port is used for both the public and the local address.
        int port = ConvertUtils.toInteger((portStr == null || portStr.isEmpty()) ? portStr : Dra2JniLib.decryptString(portStr));
        // The P2P address is kept whenever it is present, whatever the port. The public and local
        // addresses below also need a port above zero.
        if (magicIp != null && !magicIp.isEmpty()) {
            magicIp = Dra2JniLib.decryptString(magicIp);
            tempInfo.magicIp = magicIp;
        }
        if (publicIp != null && !publicIp.isEmpty() && port > 0) {
            publicIp = Dra2JniLib.decryptString(publicIp);
            tempInfo.publicIp = publicIp;
            tempInfo.publicPort = port;
        }
        if (localIp != null && !localIp.isEmpty() && port > 0) {
            localIp = Dra2JniLib.decryptString(localIp);
            tempInfo.localIp = localIp;
            tempInfo.localPort = port;
        }
        if (DebugUtils.isDebugMode) {
            String debugMsg = "Connection info detected: [" + tempInfo.deviceId + "] " + magicIp + " / " + publicIp + ":" + port + " / " + localIp + ":" + port;
            Log.i(TAG, debugMsg);
        }
        // Only a connectible result is stored, so partial data leaves connectionData null and no
        // device gets updated.
        if (tempInfo.isConnectible()) {
            connectionData = tempInfo;
        }
    }

    /**
     * Receives the finished notification and its ID; the implementer decides whether and how to
     * post it.
     */
    public interface OnNotificationPreparedListener {
        void onNotificationPrepared(PushDataParser src, Notification notification, int id);
    }

    public void setOnNotificationPreparedListener(OnNotificationPreparedListener listener) {
        this.listener = listener;
    }

    /**
     * Available from construction, whether or not a notification is ever built.
     */
    public int getId() {
        return notificationId;
    }

    /**
     * Returns the built notification, or null when the device is unregistered or the title or body
     * is missing. In both null cases the listener is not called.
     */
    public Notification createNotification() {
        // Returning null here means the device isn't registered, so nothing is shown. A registered
        // device's event and any new addresses are saved, and the push is shown.
        if (pushData.isValid()) {
            Database database = Database.prepare(context);
            List<DeviceInfo> list = database.execGetDeviceByDevId(pushData.deviceId);
            boolean result = registerEvent(database, list);
            // Runs before the result check, but with no matching device it changes nothing, so
            // only registered devices receive addresses.
            updateDeviceAddress(database, list);
            if (result) {
                Log.v(TAG, "Notification from not registered device, ignore");
                return null;
            }
        } else {
            // A push whose event data is not valid bypasses the database and is still shown, as
            // long as it has a title and body.
            if (DebugUtils.isDebugMode)
                Log.v(TAG, "Invalid notification, do not save. Maybe notification or something, so display anyway.");
        }
        // Each branch creates a fresh PendingIntent. Below O, sound and vibration are set on the
        // notification itself; from O on, the channel governs them.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return advancedNotification(createPendingIntent());
        else
            return channelNotification(createPendingIntent());
    }

    /**
     * Pre-O builder path: needs a title and body and uses big-text style when contents exist. It
     * then applies sound and vibration and notifies the listener through setRingtoneAndNotify.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification advancedNotification(PendingIntent pendingIntent) {
        if(title == null || message == null) {
            Log.w(TAG, "Invalid notification, ignore");
            return null;
        }
        Notification notification;
        NotificationCompat.Builder builder = baseNotification(pendingIntent);
        if(contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            notification = bigTextStyle.bigText(contents).build();
            if(notification == null)
                return null;
        } else
            notification = builder.build();
        return setRingtoneAndNotify(notification);
    }

    /**
     * Builds the same way as advancedNotification but skips setRingtoneAndNotify, because from O
     * the channel's settings decide sound and vibration. The listener is called here instead.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification channelNotification(PendingIntent pendingIntent) {
        if(title == null || message == null) {
            Log.w(TAG, "Invalid notification, ignore");
            return null;
        }
        Notification notification;
        NotificationCompat.Builder builder = baseNotification(pendingIntent);
        if(contents != null && contents.length() > 0) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            notification = bigTextStyle.bigText(contents).build();
        } else
            notification = builder.build();
        if(listener != null)
            listener.onNotificationPrepared(this, notification, notificationId);
        return notification;
    }

    /**
     * A non-empty scheme makes an implicit intent that opens whatever handles that URI; otherwise
     * NotiStarter is opened. The event bundle is attached in both cases.
     */
    private PendingIntent createPendingIntent() {
        Intent additionalIntent = new Intent();
        additionalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (scheme == null || scheme.isEmpty()) {
            additionalIntent.setClass(context, NotiStarter.class);
        } else {
            additionalIntent.setData(Uri.parse(scheme));
        }
        setAdditionalExtras(additionalIntent);

        // Using notificationId as the request code keeps each push's PendingIntent distinct, so a
        // later push cannot replace an earlier one's extras. FLAG_ONE_SHOT lets the intent fire
        // only once.
        return PendingIntent.getActivity(context, notificationId, additionalIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setAdditionalExtras(Intent intent) {
        if (pushData != null) {
            intent.putExtra("pushData", pushData.toBundle());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private NotificationCompat.Builder baseNotification(@Nullable PendingIntent action) {
        final String id = AppUtils.notificationChannelID(context);
        Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        int priority = Notification.PRIORITY_HIGH;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeBitmap)
                .setSmallIcon(smallIcon)
                .setPriority(priority)
                .setAutoCancel(true);
        if(action != null)
            builder.setContentIntent(action);
        return builder;
    }

    private Notification setRingtoneAndNotify(Notification notification) {
        // With no stored ringtone URI, the default sound is used; otherwise the stored URI is
        // parsed and set as the sound.
        if (useSound) {
            if (ringtoneUri == null || ringtoneUri.isEmpty())
                notification.defaults |= Notification.DEFAULT_SOUND;
            else
                notification.sound = Uri.parse(ringtoneUri);
        }

        if (useVibration) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            // A pattern holding a single zero delay contains no vibration, which turns vibration
            // off for this notification.
            long [] longArr = {0};
            notification.vibrate = longArr;
        }
        if(listener != null)
            listener.onNotificationPrepared(this, notification, notificationId);
        return notification;
    }

    /**
     * Returns true when nothing was saved because no registered device has this ID, so true means
     * ignore the push, not success. The event is stored once, however many devices match.
     */
    private boolean registerEvent(Database database, List<DeviceInfo> list) {
        if (pushData == null) {
            return true;
        }
        if (list == null || list.isEmpty()) {
            return true;
        } else {
            database.addEvent(pushData);
        }
        return false;
    }

    /**
     * Saves the push's addresses to every registered device with its ID. Its result (false when
     * there is no connection data to apply) does not decide whether the push is shown.
     */
    private boolean updateDeviceAddress(Database database, List<DeviceInfo> list) {
        if (connectionData == null)
            return false;
        if (list == null || list.isEmpty()) {
            return true;
        } else {
            for (DeviceInfo device : list) {
                device.magicIp = connectionData.magicIp;
                device.publicIp = connectionData.publicIp;
                device.publicPort = connectionData.publicPort;
                device.localIp = connectionData.localIp;
                device.localPort = connectionData.localPort;
                if (DebugUtils.isDebugMode)
                    Log.i(TAG, device.name + " device's connection info updated");
                database.execUpdateConnectionInfo(device);
            }
            // Raised once, after every matching device has been written, so a single flag covers
            // the whole update.
            GlobalVariables.setDeviceInfoChanged(true);
        }
        return true;
    }
}

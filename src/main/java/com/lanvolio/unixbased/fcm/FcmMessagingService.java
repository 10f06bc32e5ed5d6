/*
 * Receives Firebase Cloud Messaging callbacks. A new token is saved to preferences and to the
 * global state, and the app then subscribes to a topic; an incoming data message becomes a system
 * notification. For each message, the IDs of earlier notifications are read from the "fcmIdList"
 * preference and the oldest are cancelled to keep the list under MAX_NOTIFICATION_COUNT. A
 * PushDataParser then builds the notification, and its ID is appended and written back. The parser
 * hands the finished notification to a listener defined here, which drops it when pushes are off
 * or the time falls in the quiet window. From Android O it is posted through a lazily created,
 * cached channel manager; older versions post through the system manager directly.
 */
package com.lanvolio.unixbased.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.utils.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DS_FCM";
    /**
     * Cap on tracked notification IDs. Before each new ID is added, the list is trimmed to 19, so
     * afterwards it holds at most 20. Example: 20 stored IDs, the oldest is cancelled leaving 19,
     * then the new ID makes 20.
     */
    private static final int MAX_NOTIFICATION_COUNT = 20;

    /**
     * Cached manager used by the O-and-later paths, filled on first use by
     * initNotificationChannel. It stays null until then, and again if the system service is
     * unavailable.
     */
    private NotificationManager notiManager = null;

    /**
     * Returns the system notification manager after making sure the app's channel exists, or null
     * when the manager is unavailable. An existing channel is reused as is, so the settings below
     * only take effect where the channel has not been created yet.
     */
    public static NotificationManager initNotificationChannel(Context context) {
        NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiManager == null) {
            return null;
        }
        final String id = AppUtils.notificationChannelID(context);
        NotificationChannel channel = notiManager.getNotificationChannel(id);
        if (channel == null) {
            channel = new NotificationChannel(id, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(0xFFFF0000);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notiManager.createNotificationChannel(channel);
        }
        return notiManager;
    }

    /**
     * Persists the token together with the time it changed, mirrors it into GlobalVariables, then
     * subscribes to the topic again.
     */
    @Override
    public void onNewToken(String token) {
        Context context = getBaseContext();
        SharedPreferences preference = Preference.getPreference(context);
        preference.edit()
                .putString("fcmToken", token)
                .putLong("fcmTokenChangedTime", System.currentTimeMillis())
                .apply();
        GlobalVariables.fcmToken(token);
        if (DebugUtils.isDebugMode) {
            Log.v(TAG, "On new token: " + token);
            saveTokenToFile(getBaseContext(), token);
        }
        //Subscribe topic.
        subscribeTopics();
    }

    /**
     * Runs the whole pipeline for one message. The parser's ID exists from construction, so it is
     * appended even when nothing was shown (unregistered device, missing title or body, pushes
     * blocked). Such IDs still count toward the cap, and cancelling them later has no visible
     * effect.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (DebugUtils.isDebugMode)
            Log.i(TAG, "Push received!");
        Map<String, String> data = message.getData();
        if (DebugUtils.isDebugMode)
            savePushForDebug(data);
        Context context = getBaseContext();
        SharedPreferences preference = Preference.getPreference(context);
        // The list is oldest-first: trimming removes from index 0 and new IDs are appended at the
        // end.
        List<Integer> idList = ConvertUtils.toIntArray(preference.getString("fcmIdList", ""));
        int currentNotificationId;
        // Trimming runs before the new notification is posted, so the number of tracked IDs never
        // goes over the cap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            removeNoticeClassic(idList);
            currentNotificationId = parseAndNotifyClassic(data);
        } else {
            removeNoticeWithNotiChannel(idList);
            currentNotificationId = parseAndNotifyWithNotiChannel(data);
        }
        idList.add(currentNotificationId);
        String currentStringList = ConvertUtils.intArrToString(idList);
        // apply() updates the in-memory preference at once and writes to disk later, so the next
        // message reads the updated list even if it arrives quickly.
        preference.edit().putString("fcmIdList", currentStringList).apply();
    }

    /**
     * The completion result is only logged, and only in debug mode; a failed subscription is not
     * retried here.
     */
    private void subscribeTopics() {
        //Subscribe topic.
        FirebaseMessaging.getInstance().subscribeToTopic("android-mrpatrol")
                .addOnCompleteListener(task -> {
                    if (DebugUtils.isDebugMode) {
                        String msg = task.isSuccessful() ? "Succeed" : "Failed";
                        msg += " to subscribe OEM topic: " + "android-mrpatrol";
                        Log.v(TAG, msg);
                    }
                });
    }

    /**
     * True when pushes are turned off or the current time falls inside the quiet window.
     */
    private boolean notificationNotAllowed() {
        Context context = getBaseContext();
        SharedPreferences preference = Preference.getPreference(context);
        if (!preference.getBoolean("allowFcm", true)) {
            Log.i(TAG, "User denied to receive push alert!");
            return true;
        }
        if (checkPreventTime(preference)) {
            Log.i(TAG, "Prevented push alert!");
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int parseAndNotifyClassic(Map<String, String> data) {
        // The listener fires synchronously inside createNotification (from setRingtoneAndNotify),
        // so the notification is posted, or dropped by the allow check, before the ID is returned.
        PushDataParser parser = new PushDataParser(getBaseContext(), data);
        parser.setOnNotificationPreparedListener((src, notification, id) -> {
            if (notificationNotAllowed())
                return;
            registerNotification(notification, id);
        });
        parser.createNotification();
        return parser.getId();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private int parseAndNotifyWithNotiChannel(Map<String, String> data) {
        PushDataParser parser = new PushDataParser(getBaseContext(), data);
        // Same flow as the classic path, but posting goes through the cached channel manager,
        // which is created on first use. If no manager can be obtained, nothing is posted.
        parser.setOnNotificationPreparedListener((src, notification, id) -> {
            if (notificationNotAllowed())
                return;
            if (notiManager == null)
                notiManager = initNotificationChannel(getBaseContext());
            if (notiManager != null)
                notiManager.notify(id, notification);
        });
        parser.createNotification();
        return parser.getId();
    }

    /**
     * Start and end are times of day, in the unit removeDateFromMillis returns (as
     * NotificationSetting stores them with timeToMillis). When start >= end the window wraps past
     * midnight; for example, the defaults 23:00 to 06:00 match 23:30 and 05:00 but not 12:00.
     */
    private boolean checkPreventTime(SharedPreferences preference) {
        boolean usePreventTime = preference.getBoolean("usePrevent", false);
        if (!usePreventTime)
            return false;
        long currentTime = ConvertUtils.removeDateFromMillis(false, System.currentTimeMillis());
        long start = preference.getLong("preventStart", ConvertUtils.timeToMillis(false, 23, 0, 0));
        long end = preference.getLong("preventEnd", ConvertUtils.timeToMillis(false, 6, 0, 0));
        // When start equals end, the code takes the wrapping branch, where every time matches; for
        // example, 00:00 to 00:00 blocks the whole day.
        if (start < end)
            return start <= currentTime && currentTime < end;
        else
            return start <= currentTime || currentTime < end;
    }

    /**
     * Below O: cancels the oldest IDs until fewer than MAX_NOTIFICATION_COUNT remain, changing the
     * caller's list in place. If the system manager is unavailable, the list is left untouched.
     */
    private void removeNoticeClassic(List<Integer> idList) {
        NotificationManager manager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (idList.size() < MAX_NOTIFICATION_COUNT)
            return;
        while (idList.size() >= MAX_NOTIFICATION_COUNT) {
            int removeId = idList.remove(0);
            manager.cancel(removeId);
        }
    }

    /**
     * O and later: the same trimming, done through the cached manager, which is created here if no
     * earlier call has set it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void removeNoticeWithNotiChannel(List<Integer> idList) {
        if (idList.size() < MAX_NOTIFICATION_COUNT)
            return;
        if (notiManager == null)
            notiManager = initNotificationChannel(getBaseContext());
        int removeId;
        while (idList.size() >= MAX_NOTIFICATION_COUNT) {
            removeId = idList.remove(0);
            notiManager.cancel(removeId);
        }
    }

    /**
     * Posts through the system manager on the pre-O path, and does nothing if that service is
     * unavailable.
     */
    private void registerNotification(Notification notification, int notificationId) {
        NotificationManager manager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.notify(notificationId, notification);
    }

    /**
     * Writes the token to token.txt in the app's external files directory, skipping the write when
     * that directory is unavailable. Within this class it is called only in debug mode.
     */
    public static void saveTokenToFile(Context context, String token) {
        File dir = context.getExternalFilesDir(".");
        if (dir != null && dir.exists())
            IOUtils.saveStringToFile(token, dir.getAbsolutePath() + "/token.txt");
    }

    /**
     * Appends one record per push to a file named after the current date in the external "fcm"
     * directory, so all of a day's pushes build up in one file. Each record holds the byte size of
     * the map's text form, the device time, and every key-value pair between separator lines.
     */
    private void savePushForDebug(Map<String, String> data) {
        Context context = CommonUtils.context();
        if (context == null)
            return;
        File dir = context.getExternalFilesDir("fcm");
        if (dir == null || !dir.exists()) return;
        String filename = dir.getAbsolutePath() + File.separator + ConvertUtils.millisToDateString(false, System.currentTimeMillis(), ConvertUtils.TIME_YYYY_MM_DD) + ".txt";
        File file = new File(filename);
        byte[] byteMap = data.toString().getBytes();
        StringBuilder mapBuilder = new StringBuilder();
        mapBuilder.append("FCM receive: ").append(byteMap.length).append(" bytes");
        mapBuilder.append("\nDeviceTime: ").append(ConvertUtils.millisToDateString(false, System.currentTimeMillis(), ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS));
        mapBuilder.append("\n--------------------");
        for (String key : data.keySet()) {
            mapBuilder.append("\n").append(key).append(": ").append(data.get(key));
        }
        mapBuilder.append("\n--------------------\n\n");
        try {
            if (!file.exists()) {
                boolean result = file.createNewFile();
                if (!result) {
                    Log.w(TAG, "Failed to create " + filename);
                    return;
                }
            }
            // The file is opened in append mode so earlier records from the same day are kept. An
            // IOException is printed, and the push itself is otherwise unaffected.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.write(mapBuilder.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

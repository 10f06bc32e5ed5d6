package com.lanvolio.unixbased.net;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

/**
 * Only static helpers; the private constructor prevents instances.
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    /**
     * Create NotificationChannel object (Android API 26+).
     *
     * @param channelId Unique Channel ID.
     * @param channelName Channel name.
     * @param importance Importance for notification object.
     * @return NotificationChannel class.
     */
	@TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
		return new NotificationChannel(channelId, channelName, importance);
    }

    public static void init() {
    }
}

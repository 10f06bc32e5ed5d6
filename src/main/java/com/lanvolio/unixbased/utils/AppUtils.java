/*
 * Static helpers for the notification permission check, file extension tests, and converting an
 * hour and minute between numbers and display text. The text format follows the show24hForCalendar
 * preference. convertStringToHourAndMinute parses the strings that convertTimeToString builds by
 * splitting them on spaces.
 */
package com.lanvolio.unixbased.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;

import java.util.Locale;

public class AppUtils {
    public static String notificationChannelID(Context ctx) {
        // The id is the package name with ".NOTIFY" appended, and the Android O and later check
        // looks up a channel by this id.
        return ctx.getPackageName() + ".NOTIFY";
    }

    /**
     * The app-level flag must be on first. Before Android O a stored preference then decides; from
     * O on, the channel must exist and the app's notifications must be enabled.
     */
    public static boolean checkNotificationAllowed(Context ctx) {
        if( !CompatibleUtils.getAllowNotification(ctx) )
            return false;

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            return Preference.getPreference(ctx).getBoolean("allowFcm", true);
        } else {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if( null == manager ) return false;

            NotificationChannel channel = manager.getNotificationChannel(notificationChannelID(ctx));
            if( null == channel )
                return false;

            return manager.areNotificationsEnabled();
        }
    }

    public static boolean isSupportTypeOfImage(String ext) {
        // Matching is exact and case-sensitive, so "PNG" is rejected.
        return ext.equals("png") || ext.equals("jpg");
    }

    public static boolean isSupportTypeOfVideo(String ext) {
        return ext.equals("mp4") || ext.equals("avi");
    }

    public static String convertMillisToString(Context ctx, boolean isUtc, long millis) {
        int[] converted = ConvertUtils.millisToSplitDateTime(isUtc, millis);
        // Elements 3 and 4 of the split result are used as the hour and the minute.
        return convertTimeToString(ctx, converted[3], converted[4]);
    }

    public static String convertTimeToString(Context ctx, int hourOfDay, int minute) {
        if( Preference.getPreference(ctx).getBoolean("show24hForCalendar", true) ) {
            return String.format(Locale.getDefault(), "%02d : %02d", hourOfDay, minute);
        } else {
            // Twelve-hour text keeps hours below 12 under the AM label and subtracts 12 from the
            // rest, so 15:07 becomes the PM label followed by "03 : 07".
            if( hourOfDay < 12 ) {
                return String.format(Locale.getDefault(), "%s %02d : %02d",
                        Localization.string("l10n_am"), hourOfDay, minute);
            } else {
                return String.format(Locale.getDefault(), "%s %02d : %02d",
                        Localization.string("l10n_pm"), hourOfDay - 12, minute);
            }
        }
    }

    public static int[] convertStringToHourAndMinute(String str) {
        String[] split = str.split(" ");
        // Text like "09 : 30" splits into three tokens, and a label prefix makes four, with the
        // minutes last; fewer than three tokens yields 0, 0.
        if( split.length < 3 )
            return new int[]{0, 0};

        String am = Localization.string("l10n_am");
        String pm = Localization.string("l10n_pm");
        if( am.equals(split[0]) && split.length == 4 ) {
            return new int[]{ConvertUtils.toInteger(split[1]), ConvertUtils.toInteger(split[3])};
        } else if( pm.equals(split[0]) && split.length == 4 ) {
            // Adds 12 back for the PM label, reversing convertTimeToString.
            return new int[]{ConvertUtils.toInteger(split[1]) + 12, ConvertUtils.toInteger(split[3])};
        } else {
            return new int[]{ConvertUtils.toInteger(split[0]), ConvertUtils.toInteger(split[2])};
        }
    }
}

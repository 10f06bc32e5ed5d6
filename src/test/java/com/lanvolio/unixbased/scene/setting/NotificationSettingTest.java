package com.lanvolio.unixbased.scene.setting;

import static com.lanvolio.unixbased.Fixtures.deliverPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.scene.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalTime;
import java.util.Arrays;

/** Notification settings (Setting row 7): allowing pushes and the quiet hours the push service keeps. */
@RunWith(AppRunner.class)
public class NotificationSettingTest {
    @Test
    public void quietHoursPickedOnTheScreenHoldBackPushes() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        Screens.addRow(main, 7, "Notifications");
        Screens.tap(main, R.id.label_text, "Notifications");
        // from Android O on the row opens the system's settings for the app's notifications
        Intent system = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals("com.lanvolio.unixbased", system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // the in-app screen, as the row opens it before O; it follows the push channel, which is on
        Activity screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertTrue(((CheckBox) screen.findViewById(R.id.receive_push_check)).isChecked());
        int hour = LocalTime.now().getHour();
        screen.findViewById(R.id.prevent_push_check).performClick();
        pick(screen, R.id.prevent_start_btn, (hour + 23) % 24, 0);
        pick(screen, R.id.prevent_end_btn, (hour + 1) % 24, 30);
        assertEquals(String.format("%02d : 30", (hour + 1) % 24), text(screen, R.id.prevent_end_btn));

        deliverPush("title", "Motion", "body", "Motion on channel 1");
        assertEquals(0, shown(host));
        screen.findViewById(R.id.prevent_push_check).performClick();   // quiet hours off again
        deliverPush("title", "Motion", "body", "Motion on channel 1");
        assertEquals(1, shown(host));
    }

    @Test
    public void quietHoursStartAt23To6AndPickersOpenAtTheShownTimeIn12HourFormat() {
        Host host = new Host();
        Screens.open(host, "Settings");
        Activity screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertEquals("23 : 00", text(screen, R.id.prevent_start_btn));
        assertEquals("06 : 00", text(screen, R.id.prevent_end_btn));

        Screens.pref(host).edit().putBoolean("show24hForCalendar", false).commit();
        screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertEquals("PM 11 : 00", text(screen, R.id.prevent_start_btn));
        assertEquals("AM 06 : 00", text(screen, R.id.prevent_end_btn));
        pick(screen, R.id.prevent_start_btn, -1, 0);   // taken as shown
        pick(screen, R.id.prevent_end_btn, 12, 15);
        assertEquals("PM 00 : 15", text(screen, R.id.prevent_end_btn));
        pick(screen, R.id.prevent_end_btn, -1, 0);
        assertEquals(ConvertUtils.timeToMillis(false, 23, 0, 0), Screens.pref(host).getLong("preventStart", 0));
        assertEquals(ConvertUtils.timeToMillis(false, 12, 15, 0), Screens.pref(host).getLong("preventEnd", 0));
    }

    @Test
    public void ringtoneRowAsksToReadStorageThenSavesTheTonePicked() {
        Host host = new Host();
        Robolectric.setupContentProvider(Tones.class, MediaStore.AUTHORITY);
        Main main = Screens.open(host, "Settings");
        Screens.addRow(main, 7, "Notifications");
        // before Android O the row opens the app's own screen, once pushes are agreed to
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        Screens.tap(main, R.id.label_text, "Notifications");
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity screen = host.settle(null);
        screen.findViewById(R.id.ringtone_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        AlertDialog list = Screens.dialog();
        ListView tones = (ListView) ((ViewGroup) list.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(2, tones.getCount());
        tones.performItemClick(tones.getAdapter().getView(1, null, tones), 1, 1);
        Screens.press(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Chime", text(screen, R.id.ringtone_btn));
        assertEquals("Chime", Screens.pref(host).getString("ringtoneName", null));
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2", Screens.pref(host).getString("ringtoneUri", null));
        screen.findViewById(R.id.ringtone_btn).performClick();   // granted now: the list opens straight away
        assertNotSame(list, Screens.dialog());
    }

    /** The media store's notification tones, as the system lists them to RingtoneManager. */
    public static class Tones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) return cursor;
            String[] titles = { "Bell", "Chime" };
            for (int i = 0; i < titles.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) row[c] = projection[c].equals("_id") ? i + 1 : titles[i];
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Picks a time (hour -1: the one it opens at) in the dialog the button opens. */
    private static void pick(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        if (hour >= 0) dialog.updateTime(hour, minute);
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(Activity screen, int button) {
        return ((Button) screen.findViewById(button)).getText().toString();
    }

    private static int shown(Host host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }
}

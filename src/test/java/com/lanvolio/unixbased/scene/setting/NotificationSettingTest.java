/*
 * Checks the notification settings screen: the quiet-hour buttons' texts in 24- and 12-hour
 * format, what the time pickers save to preferences, and the ringtone row's permission request and
 * tone list. Tones is a content provider registered under the media store authority, so the
 * ringtone list has two known rows, Bell and Chime. The text helper reads a button's label for the
 * assertions.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Notification settings (Setting row 7): the quiet hours' times and the ringtone on the screen (PushTest: the push service keeps the quiet hours). */
@RunWith(AppRunner.class)
public class NotificationSettingTest {
    @Test
    public void quietHoursStartAt23To6AndPickersOpenAtTheShownTimeIn12HourFormat() {
        Host host = new Host();
        Screens.open(host, "Settings");
        // The screen is started directly with an intent once Settings is open, not through a row.
        Activity screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertEquals("23 : 00", text(screen, R.id.prevent_start_btn));
        assertEquals("06 : 00", text(screen, R.id.prevent_end_btn));

        // commit writes synchronously, unlike apply, so the screen started next already sees the
        // 12-hour setting.
        Screens.pref(host).edit().putBoolean("show24hForCalendar", false).commit();
        // A second screen is started after the change so its buttons are formatted under the new
        // setting.
        screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertEquals("PM 11 : 00", text(screen, R.id.prevent_start_btn));
        assertEquals("AM 06 : 00", text(screen, R.id.prevent_end_btn));
        Screens.pick(screen, R.id.prevent_start_btn, -1, 0);   // taken as shown
        // Hour 12 with minute 15 shows as PM 00 : 15, so in 12-hour format noon's hour is written
        // as 00.
        Screens.pick(screen, R.id.prevent_end_btn, 12, 15);
        assertEquals("PM 00 : 15", text(screen, R.id.prevent_end_btn));
        // Confirming the end picker as it opens must keep 12:15, so the picker opens at the stored
        // time, not at a default.
        Screens.pick(screen, R.id.prevent_end_btn, -1, 0);
        // Both values are compared with ConvertUtils.timeToMillis results, so the test does not
        // fix how a time is packed into the long.
        assertEquals(ConvertUtils.timeToMillis(false, 23, 0, 0), Screens.pref(host).getLong("preventStart", 0));
        assertEquals(ConvertUtils.timeToMillis(false, 12, 15, 0), Screens.pref(host).getLong("preventEnd", 0));
    }

    @Test
    public void ringtoneRowAsksToReadStorageThenSavesTheTonePicked() {
        Host host = new Host();
        // Registering Tones under MediaStore.AUTHORITY makes this test's media store queries reach
        // it.
        Robolectric.setupContentProvider(Tones.class, MediaStore.AUTHORITY);
        Main main = Screens.open(host, "Settings");
        // Row 7 is added by hand so its tap goes through Setting's own click handling.
        Screens.addRow(main, 7, "Notifications");
        // before Android O the row opens the app's own screen, once pushes are agreed to
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        Screens.tap(main, R.id.label_text, "Notifications");
        // The positive button agrees to pushes, after which the app's notification screen starts
        // and settle returns it.
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity screen = host.settle(null);
        screen.findViewById(R.id.ringtone_btn).performClick();
        // Idling runs the click's posted work, so the permission request is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The recorded request carries the code that is handed back to the screen below.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // The permission is granted on the shadow application before the result is delivered, so
        // any later check by the screen finds it granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivering the result by hand stands for the system's reply and leads to the tone list
        // dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        AlertDialog list = Screens.dialog();
        // The tone list is the first child of the dialog's custom view container.
        ListView tones = (ListView) ((ViewGroup) list.findViewById(android.R.id.custom)).getChildAt(0);
        // Two rows, one for each title Tones returns.
        assertEquals(2, tones.getCount());
        // Position 1 is Chime, whose _id is 2 because Tones numbers its rows from 1.
        tones.performItemClick(tones.getAdapter().getView(1, null, tones), 1, 1);
        Screens.press(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Chime", text(screen, R.id.ringtone_btn));
        assertEquals("Chime", Screens.pref(host).getString("ringtoneName", null));
        // The saved URI is the internal audio URI followed by the picked row's _id, so Chime's id
        // 2 ends it.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2", Screens.pref(host).getString("ringtoneUri", null));
        screen.findViewById(R.id.ringtone_btn).performClick();   // granted now: the list opens straight away
        // A different latest dialog shows that the second click opened a new list.
        assertNotSame(list, Screens.dialog());
    }

    /** The media store's notification tones, as the system lists them to RingtoneManager. */
    public static class Tones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor takes the caller's projection, so every column the caller asks for
            // exists.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries on any other URI get the empty cursor, so only internal audio lists tones.
            if (!uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) return cursor;
            String[] titles = { "Bell", "Chime" };
            for (int i = 0; i < titles.length; i++) {
                Object[] row = new Object[projection.length];
                // The _id column gets i + 1 (Bell 1, Chime 2); every other requested column gets
                // the title.
                for (int c = 0; c < row.length; c++) row[c] = projection[c].equals("_id") ? i + 1 : titles[i];
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * The result is cast to Button, so the id must name a Button on this screen.
     */
    private static String text(Activity screen, int button) {
        return ((Button) screen.findViewById(button)).getText().toString();
    }
}

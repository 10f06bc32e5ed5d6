package com.lanvolio.unixbased.scene.setting;

import static com.lanvolio.unixbased.Fixtures.deliverPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.scene.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;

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

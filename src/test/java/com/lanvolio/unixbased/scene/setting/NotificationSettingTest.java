package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

/** Notification settings (Setting row 7) and the quiet hours the push service keeps. */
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

        // the in-app screen, as the row opens it before O, once the app's push channel exists
        host.app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(AppUtils.notificationChannelID(host.app), "Push", NotificationManager.IMPORTANCE_HIGH));
        Activity screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        screen.findViewById(R.id.prevent_push_check).performClick();
        pick(screen, R.id.prevent_start_btn, (hour + 23) % 24, 0);
        pick(screen, R.id.prevent_end_btn, (hour + 1) % 24, 30);

        assertEquals(String.format("%02d : 30", (hour + 1) % 24), ((Button) screen.findViewById(R.id.prevent_end_btn)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.receive_push_check)).isChecked());
        assertTrue(quiet(host));
    }

    @Test
    public void quietHoursDefaultTo23To6AndWrapPastMidnight() {
        Host host = new Host();
        Screens.open(host, "Settings");
        Activity screen = host.start(new Intent(host.app, NotificationSetting.class), null);
        assertEquals("23 : 00", ((Button) screen.findViewById(R.id.prevent_start_btn)).getText().toString());
        assertEquals("06 : 00", ((Button) screen.findViewById(R.id.prevent_end_btn)).getText().toString());
        assertFalse(quiet(host));   // quiet hours are off

        screen.findViewById(R.id.prevent_push_check).performClick();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour >= 23 || hour < 6, quiet(host));

        pick(screen, R.id.prevent_start_btn, (hour + 1) % 24, 0);
        pick(screen, R.id.prevent_end_btn, (hour + 2) % 24, 0);
        assertFalse(quiet(host));
        pick(screen, R.id.prevent_start_btn, hour, 0);   // round midnight to an hour ago
        pick(screen, R.id.prevent_end_btn, (hour + 23) % 24, 0);
        assertTrue(quiet(host));
    }

    /** Picks a time in the dialog the button opens. */
    private static void pick(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether the push service holds back a push arriving now. */
    private static boolean quiet(Host host) {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        return ReflectionHelpers.callInstanceMethod(service, "checkPreventTime",
                ClassParameter.from(SharedPreferences.class, Screens.pref(host)));
    }
}

package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.libs.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Notification settings (Setting row 7): the quiet hours' times on the screen (PushTest: the push service keeps them). */
@RunWith(AppRunner.class)
public class NotificationSettingTest {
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
        Screens.pick(screen, R.id.prevent_start_btn, -1, 0);   // taken as shown
        Screens.pick(screen, R.id.prevent_end_btn, 12, 15);
        assertEquals("PM 00 : 15", text(screen, R.id.prevent_end_btn));
        Screens.pick(screen, R.id.prevent_end_btn, -1, 0);
        assertEquals(ConvertUtils.timeToMillis(false, 23, 0, 0), Screens.pref(host).getLong("preventStart", 0));
        assertEquals(ConvertUtils.timeToMillis(false, 12, 15, 0), Screens.pref(host).getLong("preventEnd", 0));
    }

    private static String text(Activity screen, int button) {
        return ((Button) screen.findViewById(button)).getText().toString();
    }
}

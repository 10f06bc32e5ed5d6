/*
 * Drives pushes end to end, in a fresh process per test. Devices are stored in the database, and
 * data messages go to the messaging service through Fixtures.deliverPush. The results are read
 * from the event table, from the shadow NotificationManager and from the intent saved in each
 * notification's PendingIntent. A push finds its device by the device_ix key, which has to equal
 * the deviceId given to storeDevice. A tap is played by starting the saved content intent through
 * Host, which runs the app until nothing more starts, so the asserted activity is whatever ends on
 * top.
 */
package com.lanvolio.unixbased.fcm;

import static com.lanvolio.unixbased.Fixtures.deliverPush;
import static com.lanvolio.unixbased.Fixtures.deliverToken;
import static com.lanvolio.unixbased.Fixtures.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.scene.player.PlayStream;
import com.lanvolio.unixbased.scene.setting.NotificationSetting;
import com.lanvolio.unixbased.scene.setting.Screens;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/** DVR event pushes, the push token and a tap on a push, through the push service stand-in. */
@RunWith(AppRunner.class)
public class PushTest {
    private final Host host = new Host();
    private final SharedPreferences pref = Preference.getPreference(host.app);

    @Test
    public void eventPushOfARegisteredDeviceIsStoredAndShownOnTheAppsChannel() {
        storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
        host.launch();   // with the default settings

        deliverPush("title", "Motion", "body", "Motion on camera 3", "device_ix", "DVR-7",
                "event_code", "2", "event_time", "20240102030405", "event_channel", "2");

        List<EventInfo> events = Database.getEventList(0, 20);
        assertEquals(1, events.size());
        // event_time arrives as 14 digits, year to second, and is stored reformatted:
        // 20240102030405 becomes 2024-01-02 03:04:05.
        assertEquals("2024-01-02 03:04:05", events.get(0).time);
        assertEquals(2, events.get(0).channel);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(host.app.getPackageName() + ".NOTIFY", shown.getChannelId());
        assertEquals("Motion on camera 3", text(shown));
        // The tap intent targets NotiStarter. It carries the push data under pushData, with the
        // device key renamed from device_ix to device_id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());
        assertEquals("DVR-7", tap.getBundleExtra("pushData").getString("device_id"));
    }

    @Test
    public void quietHoursPickedOnTheSettingsScreenHoldBackTheNoticeButNotTheEvent() {
        storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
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
        // One notification count is recorded after each of the four events, so a single assertion
        // checks the whole sequence.
        List<Integer> shown = new ArrayList<>();
        // The quiet hours below are set relative to the current hour, so the expected counts hold
        // whenever the test runs.
        int hour = LocalTime.now().getHour();

        // Quiet hours are switched on before any event, so the first event meets the default
        // window.
        screen.findViewById(R.id.prevent_push_check).performClick();
        event();   // the default quiet hours, 23:00 to 06:00
        shown.add(count());
        // From hour+1 to hour+2: at 14 this gives 15:00 to 16:00, which does not cover now, so the
        // notice shows.
        quietHours(screen, (hour + 1) % 24, (hour + 2) % 24);
        event();   // quiet hours later today
        shown.add(count());
        // At 14 this gives 13:00 to 12:00, a window that wraps past midnight and covers 14:00, so
        // this notice is held back.
        quietHours(screen, (hour + 23) % 24, (hour + 22) % 24);
        event();   // quiet hours from an hour ago on, past midnight, to two hours ago
        shown.add(count());
        screen.findViewById(R.id.prevent_push_check).performClick();   // quiet hours off again
        event();
        shown.add(count());

        // The default 23:00 to 06:00 window holds the first notice back only at night. At 14 the
        // counts are 1, 2, 2, 3; at 2 they are 0, 1, 1, 2.
        int day = hour >= 6 && hour < 23 ? 1 : 0;
        assertEquals(List.of(day, day + 1, day + 1, day + 2), shown);
        // Every event is stored whether or not its notice was shown.
        assertEquals(4, Database.getEventList(0, 20).size());
    }

    @Test
    public void atMostTwentyNotificationsAreKeptTheOldestGoes() {
        storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
        // 21 pushes with distinct bodies. The 2 ms wait inside deliverPush gives each one its own
        // notification id.
        for (int i = 0; i < 21; i++)
            deliverPush("title", "Motion", "body", "Push " + i, "device_ix", "DVR-7", "event_time", "20240102030405");

        List<Notification> kept = shadowOf(notifications()).getAllNotifications();
        // Exactly one of the 21 is gone, and it is Push 0, the first delivered.
        assertEquals(20, kept.size());
        for (Notification notification : kept)
            assertFalse("Push 0".equals(text(notification)));
    }

    @Test
    public void unknownDevicesMissingFieldsAndAddressPushesAreHandledAsTheCodeSays() {
        DeviceInfo device = storeDevice(host.app, "Shop", "dvr.test", "DVR-7");

        // DVR-9 matches no stored device, so nothing is shown or stored.
        deliverPush("title", "Motion", "body", "Motion", "device_ix", "DVR-9", "event_time", "20240102030405");
        assertEquals(0, count());   // not a device of this phone: dropped
        deliverPush("title", "Notice", "body", "No event time", "device_ix", "DVR-7");
        assertEquals(1, count());   // not an event: shown, not stored
        // Without a title nothing is shown, and the event count checked next shows it was not
        // stored either.
        deliverPush("body", "No title", "device_ix", "DVR-7", "event_time", "20240102030405");
        assertEquals(1, count());   // nothing to show
        assertEquals(0, Database.getEventList(0, 20).size());

        // New addresses of a registered device are saved, with the event, and it is shown.
        deliverPush("title", "Motion", "body", "Motion", "device_ix", "DVR-7", "event_time", "20240102030405",
                "device_wanip", Dra2JniLib.encryptString(0, "203.0.113.5"), "device_ip", Dra2JniLib.encryptString(0, "10.0.0.5"),
                "device_port", Dra2JniLib.encryptString(0, "9100"));
        assertEquals(2, count());
        assertEquals(1, Database.getEventList(0, 20).size());
        // Reloads the address fields into the same DeviceInfo object, so the values read next are
        // the ones the push saved.
        Database.getAdditionalInfo(device);
        // The three encrypted fields come back as plain text, with the single port sent paired
        // with both the WAN and the LAN address.
        assertEquals("203.0.113.5:9100 10.0.0.5:9100", device.publicIp + ":" + device.publicPort + " " + device.localIp + ":" + device.localPort);
        // The saved addresses also mark the in-memory device data as changed.
        assertTrue(GlobalVariables.isDeviceInfoChanged());
    }

    @Test
    public void newTokenIsKeptAndRestoredAtTheNextStart() {
        // Delivered before any launch, with only the application that Host prepared.
        deliverToken("token-2");

        assertEquals("token-2", GlobalVariables.fcmToken());
        assertEquals("token-2", pref.getString("fcmToken", null));
        assertTrue(pref.getLong("fcmTokenChangedTime", 0) > 0);

        // A second Host clears the static state, so the token seen after this launch must come
        // from the preferences.
        new Host().launch();   // the next process
        assertEquals("token-2", GlobalVariables.fcmToken());
    }

    @Test
    public void tapOnAPushWithTheAppClosedOpensPlaybackOfThatEventInsteadOfThePrimaryDevice() {
        DeviceInfo shop = storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
        // Shop is also made the primary device, which a plain start would open, so the assertions
        // show the tap wins over it.
        pref.edit().putString("primaryDeviceID", shop.uuid).commit();
        deliverPush("title", "Motion", "body", "Motion on camera 3", "device_ix", "DVR-7",
                "event_time", "20240102030405", "event_channel", "2");

        assertPlayback(host.start(tappedNotification(), null));
        // The SelectorList menu sits at the bottom of the activity stack, under Main.
        assertTrue(host.activities().get(0) instanceof SelectorList);
    }

    @Test
    public void tapOnAPushWhileTheAppRunsOpensPlaybackOfThatEvent() {
        storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
        host.launch();
        deliverPush("title", "Motion", "body", "Motion on camera 3", "device_ix", "DVR-7",
                "event_time", "20240102030405", "event_channel", "2");

        assertPlayback(host.start(tappedNotification(), null));
    }

    @Test
    public void tapOnAPushOfADeletedDeviceSaysSoAndGoesBackToTheMenu() {
        DeviceInfo device = storeDevice(host.app, "Shop", "dvr.test", "DVR-7");
        deliverPush("title", "Motion", "body", "Motion on camera 3", "device_ix", "DVR-7",
                "event_time", "20240102030405", "event_channel", "2");
        Database.removeDevice(device);   // deleted after the push came

        Activity top = host.start(tappedNotification(), null);
        // The push still refers to DVR-7, but lookup fails after the removal, so a toast appears
        // and the menu ends on top.
        assertEquals("Device not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(top instanceof SelectorList);
    }

    /** Main shows the player on the event's device and channel, at its time. */
    private static void assertPlayback(Activity main) {
        assertTrue(main instanceof Main);
        // The player is taken as the first fragment of Main's support fragment manager, so another
        // fragment added before it would fail this check.
        Fragment player = ((FragmentActivity) main).getSupportFragmentManager().getFragments().get(0);
        assertTrue(player instanceof PlayStream);
        Bundle event = player.getArguments();
        // The three values are joined into one string, so a mismatch shows all of them at once.
        assertEquals("DVR-7 2 2024-01-02 03:04:05", event.getString("device_id") + " " + event.getInt("channel") + " " + event.getString("event_time"));
    }

    private Intent tappedNotification() {
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        // The most recent notification is last in the shadow's list; its saved intent is what a
        // tap would start.
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    private static void event() {
        // Same device and event time on every call; the distinct notification ids come from the
        // wait in deliverPush.
        deliverPush("title", "Motion", "body", "Motion", "device_ix", "DVR-7", "event_time", "20240102030405");
    }

    private static void quietHours(Activity screen, int from, int to) {
        // Each time button gets the given hour with minute 0.
        Screens.pick(screen, R.id.prevent_start_btn, from, 0);
        Screens.pick(screen, R.id.prevent_end_btn, to, 0);
    }

    private static String text(Notification notification) {
        // String.valueOf gives "null" for a missing text instead of throwing, so a comparison with
        // it is simply false.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int count() {
        return shadowOf(notifications()).getAllNotifications().size();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

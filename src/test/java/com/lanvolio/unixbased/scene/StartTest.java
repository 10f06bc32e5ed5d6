/*
 * Each test builds a Host, which clears the app's static state, then launches the app or starts an
 * intent; Host.settle runs the main looper, destroys activities that finish and opens the ones the
 * app starts, until nothing is pending or the process exits. Assertions read the resulting views,
 * Robolectric's queues of started activities and alarms, static fields through reflection, and
 * AppRunner.exitStatus. A second Host after an exit stands for the next process.
 */
package com.lanvolio.unixbased.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start of the app: launch, home menu, primary device, exit and restart, push. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {
    @Test
    public void launchOpensHomeMenuWithItsRows() {
        Host host = new Host();
        Activity menu = host.launch();

        // Intro was destroyed by settle once it finished, so activities() holds only the menu.
        assertEquals(Arrays.asList(menu), host.activities());   // Intro was finished
        assertTrue(menu instanceof SelectorList);
        assertEquals("Menu", ((TextView) menu.findViewById(R.id.title_text)).getText().toString());
        assertEquals(Arrays.asList("Live", "Playback", "Gallery", "Settings", "Manual"), rowNames(menu));
        assertFalse(Database.isInvalid() || GlobalVariables.isInvalid() || ((DSApplication) host.app).isInvalid());
    }

    @Test
    public void homeMenuRecreatedForAConfigurationChangeStaysOpen() {
        Host host = new Host();
        host.launch();
        // The current configuration is copied so that only uiMode differs; changeConfiguration
        // recreates the top activity unless it handles the change, then settles again.
        Configuration night = new Configuration(host.app.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        Activity menu = host.changeConfiguration(night);

        // The recreated menu must not end the process.
        assertFalse(Host.exited());
        assertTrue(menu instanceof SelectorList);
        assertEquals(Arrays.asList("Live", "Playback", "Gallery", "Settings", "Manual"), rowNames(menu));
    }

    @Test
    public void tapOnARowStartsMainWithItsIndex() {
        Host host = new Host();
        ListView list = host.launch().findViewById(R.id.listview);
        List<Integer> started = new ArrayList<>();
        // getChildCount counts only rows that are laid out. Each click's intent is taken off the
        // queue by getNextStartedActivity, so Host never opens Main, and returnToTop then pauses
        // and resumes the menu as if Main had closed.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            Intent main = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Main.class.getName(), main.getComponent().getClassName());
            started.add(main.getIntExtra("selectedIndex", 0));
            host.returnToTop();
        }
        // The five rows send the indices 1, 2, 4, 5 and 6, so 3 is absent.
        assertEquals(Arrays.asList(1, 2, 4, 5, 6), started);
    }

    @Test
    public void storedPrimaryDeviceGoesOnToLiveView() {
        Host host = new Host();
        // The device and the preference must be stored before launch so that the start-up path
        // finds them; commit writes synchronously.
        storePrimaryDevice(host, "Shop");
        Activity main = host.launch();

        // Settling goes from Intro to the menu and then on to Main, and the menu stays underneath
        // at index 0.
        assertTrue(main instanceof Main);
        assertTrue(host.activities().get(0) instanceof SelectorList);
        assertEquals(1, main.getIntent().getIntExtra("selectedIndex", 0));
        assertEquals("Shop", GlobalVariables.currentDevice().name);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        Host host = new Host();
        Activity menu = host.launch();

        pressBack(menu);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        // Advancing the looper clock by 2100 ms puts the next press past the two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(menu);   // the window has closed: this press only warns again
        assertFalse(menu.isFinishing());
        pressBack(menu);
        host.settle(null);

        // The third press finishes the menu, and settle destroys it after the app has exited with
        // status 0.
        assertEquals(0, AppRunner.exitStatus);
        assertTrue(menu.isDestroyed());
        assertTrue(((DSApplication) host.app).isInvalid());
        assertNull(ReflectionHelpers.getStaticField(DraUtil.class, "singleton"));
    }

    @Test
    public void lostStaticStateRestartsTheAppThroughIntro() {
        Host host = new Host();   // a new process the system brings back on the home menu
        // SelectorList is started without going through Intro; start returns null because settle
        // returns null once the process has exited.
        assertNull(host.start(new Intent(host.app, SelectorList.class), null));
        assertEquals(0, AppRunner.exitStatus);

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Before exiting, the app scheduled an alarm whose PendingIntent leads back to Intro.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Intro.class.getName(), restart.getComponent().getClassName());

        // Because the last Host exited, the new Host runs onCreate again before the restart intent
        // is opened.
        Host next = new Host();
        assertTrue(next.start(restart, null) instanceof SelectorList);
    }

    /** A device saved earlier and marked primary, as EditDevice stores it. */
    private static void storePrimaryDevice(Host host, String name) {
        DeviceInfo device = new DeviceInfo();
        device.uuid = "dvr-1";
        device.name = name;
        device.userAddr = "192.168.0.10";
        device.userPort = 9000;
        Database.prepare(host.app);
        Database.updateDevice(device, false);
        Preference.getPreference(host.app).edit().putString("primaryDeviceID", device.uuid).commit();
    }

    /**
     * A whole key press is a down event followed by an up event.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Only laid-out rows are read, and the w360dp-h640dp qualifiers fix how many of them fit.
     */
    private static List<String> rowNames(Activity menu) {
        ListView list = menu.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }
}

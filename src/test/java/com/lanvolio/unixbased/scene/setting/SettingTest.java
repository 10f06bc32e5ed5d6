/*
 * Exercises the Setting screen through the Screens steps: each popup or row is tapped as a user
 * would, and then the saved preferences are asserted. For the colours and toolbars, the saved
 * values are also read back through the player. The toolbar helper rebuilds the player's visible
 * order from the saved sort order and hide count with MenuSortUtils, so the toolbar tests can
 * check any list of ids without opening the player. meta reads a row's meta text for the rows that
 * show a value.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.player.PlayerSteps;
import com.lanvolio.unixbased.type.MenuItem;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.MenuSortUtils;
import com.lanvolio.unixbased.view.RenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Setting screen (home menu → Settings), its rows and the pickers they open. */
@RunWith(AppRunner.class)
public class SettingTest {
    @Test
    public void viewerColorsArePickedOnTheWheelAndSavedForThePlayer() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        View popup = Screens.popup(main, "Viewer colors");

        Screens.touch(popup.findViewById(R.id.color_picker), 200, 100);   // the wheel's red edge
        ((SeekBar) popup.findViewById(R.id.brightness_bar)).setProgress(150);   // half way to white
        // Switching the check to the OSD colour makes the next wheel touch set that colour instead
        // of the background.
        popup.findViewById(R.id.osd_color_check).performClick();
        Screens.touch(popup.findViewById(R.id.color_picker), 0, 100);   // cyan edge
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        // as PlayStream.initRenderer reads them
        SharedPreferences pref = Screens.pref(host);
        // Bar progress 100 is the pure hue, 0 is black and 200 is white, so 150 is half way from
        // red to white: red stays 0xff while green and blue rise to 0x7f.
        assertEquals(0xffff7f7f, pref.getInt("viewerBackgroundColor", 0xffe7f2fe));
        // The OSD colour is plain cyan, because the bar was moved only for the background, which
        // was picked before the switch.
        assertEquals(0xff00ffff, pref.getInt("viewerOsdColor", 0xffffffff));

        // and the player draws with them
        PlayerSteps.storeDevice(host, "colors.test");
        PlayerSteps.openDevice(host, 0);
        RenderView view = PlayerSteps.renderView(host);
        // The view's private fields are read by reflection to check that the player applied the
        // saved colours.
        assertEquals(0xffff7f7f, (int) ReflectionHelpers.getField(view, "backgroundColor"));
        assertEquals(0xff00ffff, (int) ReflectionHelpers.getField(view, "osdColor"));
    }

    @Test
    public void eachColorKeepsItsBrightnessWhiteIsAdjustableGreyAndReopeningRestoresThePicks() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        View popup = Screens.popup(main, "Viewer colors");
        View wheel = popup.findViewById(R.id.color_picker);
        SeekBar bar = popup.findViewById(R.id.brightness_bar);

        assertEquals(190, bar.getProgress());   // the background's stored brightness, 90
        Screens.touch(wheel, 0, 0);   // a transparent corner picks nothing
        assertEquals(190, bar.getProgress());
        Screens.touch(wheel, 100, 100);   // white: mid grey at full brightness
        // Picking white moves the bar to 200, since white is shown as mid grey raised to full
        // brightness.
        assertEquals(200, bar.getProgress());
        popup.findViewById(R.id.osd_color_check).performClick();
        Screens.touch(wheel, 200, 100);
        bar.setProgress(50);   // red, half way to black
        popup.findViewById(R.id.bg_color_check).performClick();
        // Switching back to the background restores its own bar position, 200 from the white pick,
        // so each colour keeps its brightness.
        assertEquals(200, bar.getProgress());
        bar.setProgress(100);   // white brought down to its grey
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        // White at progress 100 is mid grey, 0x808080, while red at 50 is half way to black,
        // 0x7f0000; note the grey's 0x80 against the dimmed red's 0x7f.
        assertEquals(0xff808080, Screens.pref(host).getInt("viewerBackgroundColor", 0));
        assertEquals(0xff7f0000, Screens.pref(host).getInt("viewerOsdColor", 0));

        popup = Screens.popup(main, "Viewer colors");
        // Reopening the popup shows the saved background in the preview and puts the bar back at
        // that colour's position.
        assertEquals(0xff808080, ((ColorDrawable) popup.findViewById(R.id.preview_bg_color).getBackground()).getColor());
        assertEquals(100, ((SeekBar) popup.findViewById(R.id.brightness_bar)).getProgress());
        Screens.touch(popup.findViewById(R.id.color_picker), 0, 100);
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_NEGATIVE);   // cancel keeps the saved colours
        assertEquals(0xff808080, Screens.pref(host).getInt("viewerBackgroundColor", 0));
    }

    @Test
    public void posTextColorBrightnessAndSizeAreSavedForThePlayer() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        View popup = Screens.popup(main, "POS text");

        Screens.touch(popup.findViewById(R.id.color_picker), 200, 100);   // red
        ((SeekBar) popup.findViewById(R.id.brightness_bar)).setProgress(50);   // half way to black
        ((SeekBar) popup.findViewById(R.id.size_slider)).setProgress(20);
        // Progress 20 is shown and saved as 50, so the slider position and the size are not the
        // same number.
        assertEquals("Size 50%", ((TextView) popup.findViewById(R.id.size_text)).getText().toString());
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        SharedPreferences pref = Screens.pref(host);
        // Red at progress 50 is half way to black, 0x7f0000.
        assertEquals(0xff7f0000, pref.getInt("viewerPosColor", 0xffffffff));
        assertEquals(50, pref.getInt("viewerPosSize", 70));
    }

    @Test
    public void hiddenToolbarButtonsLeaveThePlayersToolbars() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        View popup = Screens.popup(main, "Control buttons");

        ViewGroup live = popup.findViewById(R.id.live_buttons_1_layer);
        live.getChildAt(0).performClick();   // PTZ
        live.getChildAt(2).performClick();   // Talk
        ((ViewGroup) popup.findViewById(R.id.play_buttons_1_layer)).getChildAt(0).performClick();   // Speaker
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        // in the order of the popup's buttons, which puts panic before stretch
        assertEquals(Arrays.asList(3, 5, 6, 7, 8, 9, 10, 22, 11), toolbar(host, "liveOption", 2, 3, 4, 5, 6, 7, 8, 9, 22, 10, 11));
        // On the playback bar, 3 is hidden and 8 moves ahead of 22.
        assertEquals(Arrays.asList(5, 6, 8, 22, 11), toolbar(host, "playOption", 3, 5, 6, 22, 8, 11));

        // the live player then shows the live toolbar without them
        PlayerSteps.storeDevice(host, "toolbar.test");
        PlayerSteps.openDevice(host, 0);
        ViewGroup buttons = host.top().findViewById(R.id.control_button_layer);
        // Waits until the toolbar has buttons and the first one is enabled before the labels are
        // read.
        Fixtures.await(() -> buttons.getChildCount() > 0 && buttons.getChildAt(0).isEnabled());
        // Speaker still shows here, because it was hidden only on the playback bar.
        assertEquals(Arrays.asList("Speaker", "OSD", "Capture", "Record", "I-Frame", "Alarm", "Panic", "Stretch", "POS"), PlayerSteps.toolbar(host));
    }

    @Test
    public void reopenedToolbarPopupShowsWhatIsHiddenAndUnlistedButtonsStay() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        // With nothing saved, the helper returns the ids in the order given.
        assertEquals(Arrays.asList(3, 5, 6, 22, 8, 11), toolbar(host, "playOption", 3, 5, 6, 22, 8, 11));   // nothing saved
        View popup = Screens.popup(main, "Control buttons");
        ((ViewGroup) popup.findViewById(R.id.live_buttons_1_layer)).getChildAt(0).performClick();   // PTZ
        ((ViewGroup) popup.findViewById(R.id.live_buttons_3_layer)).getChildAt(2).performClick();   // POS
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        popup = Screens.popup(main, "Control buttons");
        View ptz = ((ViewGroup) popup.findViewById(R.id.live_buttons_1_layer)).getChildAt(0);
        // Buttons saved as hidden reopen in the selected state.
        assertTrue(ptz.isSelected());
        assertTrue(((ViewGroup) popup.findViewById(R.id.live_buttons_3_layer)).getChildAt(2).isSelected());
        ptz.performClick();   // shown again
        Screens.press(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);

        // After PTZ is shown again only POS stays hidden, so the hide count is 1.
        assertEquals(1, SettingToolbarButton.getLiveOptionHideCount(Screens.pref(host)));
        // the PTZ toolbar: 13 is in no saved order and still shows, after the ordered ones
        assertEquals(Arrays.asList(2, 13), toolbar(host, "liveOption", 11, 13, 2));
    }

    @Test
    public void autoBackupRowTogglesItsSetting() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        Screens.tap(main, R.id.label_text, "Back up devices automatically");

        // One tap stores false; the true passed here is only the fallback for a missing key.
        assertFalse(Screens.pref(host).getBoolean("useAutoDeviceBackup", true));
        // Row 3 of the list shows this setting's state as its meta text.
        assertEquals("Off", meta(main, 3));
    }

    @Test
    public void versionRowShowsTheVersionAndOpensTheStorePage() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        // Row 4's meta text is the app's version name.
        assertEquals("1.0.1", meta(main, 4));
        Screens.tap(main, R.id.label_text, "Version");

        // The tap starts an activity through the application, which the shadow's queue records.
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lanvolio.unixbased", store.getDataString());
    }

    @Test
    public void timeFormatRowSwitchesTheCalendarTo12Hours() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        // Row 4 is added so that the tap runs Setting's time format case.
        Screens.addRow(main, 4, "Time format");
        Screens.tap(main, R.id.label_text, "Time format");

        assertFalse(Screens.pref(host).getBoolean("show24hForCalendar", true));
        // After the tap, 13:05 is printed in 12-hour form.
        assertEquals("PM 01 : 05", AppUtils.convertTimeToString(host.app, 13, 5));
    }

    @Test
    public void firmwareCheckRowTurnsTheBackgroundCheckOff() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        Screens.addRow(main, 6, "Firmware check");
        Screens.tap(main, R.id.label_text, "Firmware check");

        assertFalse(Screens.pref(host).getBoolean("checkFwUpdateBackground", true));

        // at the next start the background upkeep leaves an auto-login device's firmware alone
        Fixtures.storeDevice(host.app, "Shop", "shop.test", "null");
        // A new Host launches the app afresh, which runs the start-up upkeep.
        new Host().launch();
        Fixtures.awaitIdle();
        // checkFwUpdateTime stays 0, so no firmware check was recorded for the device.
        assertEquals(0, Database.getDeviceList().get(0).checkFwUpdateTime);
    }

    @Test
    public void installerRowSavesTheContactTheHomeMenuShows() {
        Host host = new Host();
        Main main = Screens.open(host, "Settings");
        Screens.addRow(main, 8, "Installer");
        Screens.tap(main, R.id.label_text, "Installer");
        Activity installer = host.settle(null);
        ((EditText) installer.findViewById(R.id.name_input)).setText("Lee Security");
        ((EditText) installer.findViewById(R.id.email_input)).setText("lee@example.com");
        installer.findViewById(R.id.save_btn).performClick();

        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        // Saving leaves the installer screen and returns to Main.
        assertEquals(main, host.settle(null));
        main.finish();
        host.settle(null);
        // Finishing Main and returning to the top brings up the home menu, which shows the saved
        // installer.
        host.returnToTop();
        Activity menu = host.top();
        assertEquals("Lee Security", ((TextView) menu.findViewById(R.id.name_text)).getText().toString());
        // No phone number was entered, so the phone part is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.phone_layer).getVisibility());
        menu.findViewById(R.id.email_text).performClick();   // the panel mails the installer
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent's data is a URI whose scheme-specific part is the saved email.
        assertEquals("lee@example.com", mail.getData().getSchemeSpecificPart());
    }

    /** The button ids the player shows, in order, for its toolbar of these ids (PlayStream.updateControlButtons). */
    static List<Integer> toolbar(Host host, String key, Integer... ids) {
        SharedPreferences pref = Screens.pref(host);
        // Only the exact key liveOption selects the live order and hide count; any other key uses
        // the playback ones.
        boolean live = key.equals("liveOption");
        List<MenuItem> items = new ArrayList<>();
        // Each id becomes a MenuItem named by its number.
        for (int id : ids) items.add(new MenuItem(String.valueOf(id), id));
        MenuSortUtils sort = new MenuSortUtils(key);
        sort.setList(items);
        // sort takes the saved order and how many ids are hidden; getVisibleIds then returns the
        // shown ids in order.
        sort.sort(live ? SettingToolbarButton.getLiveOptionSortOrder(pref) : SettingToolbarButton.getPlayOptionSortOrder(pref),
                live ? SettingToolbarButton.getLiveOptionHideCount(pref) : SettingToolbarButton.getPlayOptionHideCount(pref));
        return sort.getVisibleIds();
    }

    private static String meta(Main main, int row) {
        // getChildAt counts only the laid-out children, so the row must be on screen.
        View item = ((android.widget.ListView) main.findViewById(R.id.listview)).getChildAt(row);
        return ((TextView) item.findViewById(R.id.meta_text)).getText().toString();
    }
}

/*
 * Drives the device list through its two delete paths and checks both the list shown and what the
 * Database still holds afterwards. The first test swipes a row open, deletes from that row and
 * confirms the dialog. The second enters delete mode from the menu, selects rows with the
 * select-all box and single taps, and then deletes. Each test waits with Fixtures.await until only
 * Home is shown before counting the stored devices.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.AddDeviceTest.dialogMessage;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Delete one device from its row, or several in the menu's delete mode. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DeleteDeviceTest {
    @Test
    public void swipedRowsDeleteRemovesThatDevice() {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001").open(0);
        View cover = s.row(0).findViewById(R.id.slide_cover_layer);
        // Negative distances drag the cover layer to the left; this first, longer drag opens the
        // row and exposes its delete button.
        s.swipe(cover, -300);
        s.swipe(cover, -100);   // further left: the open row stays open
        // A negative translation means the cover is still shifted aside after both drags.
        assertTrue(cover.getTranslationX() < 0);
        s.row(0).findViewById(R.id.delete_btn).performClick();
        assertEquals("Delete Shop?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        // The delete runs through the dialog's handler, so the rows are polled until they settle
        // instead of being read right after the press.
        Fixtures.await(() -> s.names().equals(Arrays.asList("Home")));
        assertEquals(1, Database.getDeviceList().size());
    }

    @Test
    public void selectedDevicesAreDeletedInDeleteMode() {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001", "Barn,barn.test,9002").open(1);
        // Delete mode shows the select layer with its select-all box and its own delete button.
        s.menu(R.id.menu_delete);
        CheckBox all = s.main.findViewById(R.id.select_all_checkbox);
        assertEquals(View.VISIBLE, s.main.findViewById(R.id.select_layer).getVisibility());
        s.main.findViewById(R.id.delete_btn).performClick();
        // With nothing checked yet, the delete button answers with a toast.
        assertEquals("No device selected.", ShadowToast.getTextOfLatestToast());

        // Select-all checks every row, the third included, once the main looper has run its
        // pending work.
        all.performClick();
        s.idle();
        assertTrue(((CheckBox) s.row(2).findViewById(R.id.select_checkbox)).isChecked());
        s.tap(s.row(1).findViewById(R.id.slide_cover_layer));   // a tap in this mode unchecks the row
        // Unchecking Home also clears select-all and leaves Shop and Barn checked, which is why
        // the dialog counts 2.
        assertFalse(all.isChecked());
        s.main.findViewById(R.id.delete_btn).performClick();
        assertEquals("Delete 2 devices?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        Fixtures.await(() -> s.names().equals(Arrays.asList("Home")));
        assertEquals(1, Database.getDeviceList().size());
    }
}

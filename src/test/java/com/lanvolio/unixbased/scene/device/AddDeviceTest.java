/*
 * Works EditDevice through the device list as a user would, then checks the names, order and
 * stored fields in GlobalVariables.deviceList. The form is opened from the manual add menu, filled
 * row by row and saved before going back to the list. The second test follows the order of the
 * checks: port, then name, address and ID. It then covers the warning that names an existing
 * device with the same address and port. Dialog messages come from the latest AlertDialog and
 * other errors from the latest toast, so each check must follow right after the save that caused
 * it.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.press;
import static com.lanvolio.unixbased.scene.device.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A device added by hand in EditDevice, and the checks its fields go through. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AddDeviceTest {
    @Test
    public void deviceAddedByHandIsListed() {
        Screens s = new Screens().stored("Shop,127.0.0.10,9000").open(0);
        s.menu(R.id.menu_add_manual);
        Activity edit = s.next();
        assertTrue(edit instanceof EditDevice);
        assertEquals("Add Device", ((android.widget.TextView) edit.findViewById(R.id.title_text)).getText().toString());

        type(edit.findViewById(R.id.device_name_layer), "Office");
        check(edit, R.id.magic_ip_layer, false);   // a new device starts in magic IP mode
        type(edit.findViewById(R.id.address_layer), "office.test");
        type(edit.findViewById(R.id.port_layer), "9100");
        edit.findViewById(R.id.option_section_text).performClick();
        check(edit, R.id.auto_login_layer, true);   // the login fields take input with auto login on
        type(edit.findViewById(R.id.id_layer), "admin");
        type(edit.findViewById(R.id.password_layer), "1234");
        edit.findViewById(R.id.save_btn).performClick();
        s.back();

        assertEquals(Arrays.asList("Shop", "Office"), s.names());
        DeviceInfo saved = GlobalVariables.deviceList().get(1);
        assertEquals("office.test", saved.userAddr);
        assertEquals(9100, saved.userPort);
        assertEquals(2, saved.sortIndex);
    }

    @Test
    public void emptyOrOutOfRangeFieldsAreRefusedAndADuplicateAddressIsConfirmed() {
        Screens s = new Screens().stored("Shop,127.0.0.10,9000").open(0);
        s.menu(R.id.menu_add_manual);
        Activity edit = s.next();
        // Magic IP is turned off so the port row is shown and checked.
        check(edit, R.id.magic_ip_layer, false);

        save(edit);   // nothing typed: the port is checked first
        assertEquals("Enter a port from 1 to 65535.", dialogMessage());
        // 65536 is one past the highest port, so the same message shows again.
        type(edit.findViewById(R.id.port_layer), "65536");
        save(edit);
        assertEquals("Enter a port from 1 to 65535.", dialogMessage());

        type(edit.findViewById(R.id.port_layer), "9000");
        save(edit);
        assertEquals("Enter the name.", ShadowToast.getTextOfLatestToast());
        type(edit.findViewById(R.id.device_name_layer), "Shop 2");
        save(edit);
        assertEquals("Enter the address.", ShadowToast.getTextOfLatestToast());
        // The same address as Shop, which, with port 9000 already typed, sets up the duplicate
        // warning below.
        type(edit.findViewById(R.id.address_layer), "127.0.0.10");
        // With auto login on, the ID becomes a required field.
        check(edit, R.id.auto_login_layer, true);
        save(edit);
        assertEquals("Enter the ID.", ShadowToast.getTextOfLatestToast());
        type(edit.findViewById(R.id.id_layer), "admin");

        // Same address and port as Shop: a warning that names it; cancel keeps the form open
        save(edit);
        assertEquals("This device is already registered as Shop.", dialogMessage());
        // Cancel leaves the form open; the next save, confirmed, adds Shop 2 next to Shop.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        save(edit);
        press(AlertDialog.BUTTON_POSITIVE);
        s.back();
        assertEquals(Arrays.asList("Shop", "Shop 2"), s.names());

        // Magic IP (the default for a new device): no port asked, stored as 0. The form is filled
        // as a user does, by the time the list's background upkeep has checked Shop 2 and let it go.
        Fixtures.awaitIdle();
        s.menu(R.id.menu_add_manual);
        edit = s.next();
        type(edit.findViewById(R.id.device_name_layer), "Cabin");
        check(edit, R.id.magic_ip_layer, true);
        // With magic IP on, the port row is hidden and the port is not checked.
        assertEquals(android.view.View.GONE, edit.findViewById(R.id.port_layer).getVisibility());
        type(edit.findViewById(R.id.address_layer), "cabin.test");
        check(edit, R.id.auto_login_layer, true);
        type(edit.findViewById(R.id.id_layer), "admin");
        save(edit);
        s.back();
        // Cabin is third in the list and is stored with port 0.
        assertEquals(0, GlobalVariables.deviceList().get(2).userPort);
    }

    static void save(Activity edit) {
        edit.findViewById(R.id.save_btn).performClick();
        // Runs the looper after the click so any dialog or toast exists before the caller reads
        // it.
        Screens.idle();
    }

    /**
     * Each option row holds a CheckBox with id checkbox. setChecked notifies its change listener,
     * the same as a user toggling it.
     */
    static void check(Activity edit, int layer, boolean on) {
        ((CheckBox) edit.findViewById(layer).findViewById(R.id.checkbox)).setChecked(on);
    }

    static String dialogMessage() {
        // Throws a NullPointerException when no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

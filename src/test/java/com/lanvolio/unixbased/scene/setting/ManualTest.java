/*
 * Drives the manual screen as a user would: it opens the screen from the home menu through
 * Screens.open, switches to the port forwarding tab, and reaches that tab from the player's Help
 * button after a failed connection. The two player tests share openUnreachable. It stores a device
 * with a chosen address, opens it in the player and waits for the warning dialog, so the
 * assertions that follow can read that dialog through Screens.dialog.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.gallery.Gallery;
import com.lanvolio.unixbased.scene.player.PlayerSteps;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** The manual (home menu → Manual): the app's pages and the port forwarding tab. */
@RunWith(AppRunner.class)
@Config(shadows = Gallery.ShadowProcessMemory.class)
public class ManualTest {
    @Test
    public void manualShowsItsPagesAndExpandsARouterEntry() {
        // Set before Screens.open so the manual is built under this default, and the assertions
        // below check the page count and English router texts under it.
        Locale.setDefault(new Locale("fa"));   // a language whose digits are not ASCII
        Host host = new Host();
        Main main = Screens.open(host, "Manual");
        ListView list = main.findViewById(R.id.listview);
        // the pages are decoded on the manual's worker thread and handed back one by one
        Fixtures.await(Duration.ZERO, () -> list.getAdapter().getCount() >= 18);
        assertEquals(18, list.getAdapter().getCount());
        // A tab's button is disabled while that tab is showing; the same check is made on the port
        // forwarding button after Help.
        assertFalse(main.findViewById(R.id.app_manual_button).isEnabled());

        main.findViewById(R.id.port_forward_manual_button).performClick();
        // Idling the main looper runs the work the tab switch posted, so the adapter read next is
        // the port forwarding one.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter port = list.getAdapter();
        assertEquals(2 + 3 + 47, port.getCount());   // two pictures, three notes, 47 routers
        // Position 5 is the first router row, after the two pictures and three notes; once
        // clicked, its text view shows the forwarding instructions while position 6 still shows
        // the next router's name.
        list.performItemClick(null, 5, 5);
        assertEquals("Open the router's port forwarding (NAT) page and forward the recorder's port to its local IP address.",
                ((TextView) port.getView(5, null, list).findViewById(R.id.text)).getText().toString());
        assertEquals("Router 02", ((TextView) port.getView(6, null, list).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void playersHelpOnAFailedOutsideConnectionOpensThePortForwardingTab() {
        Host host = new Host();
        // A host name rather than a local address, so the warning points to port forwarding
        // instead of the Wi-Fi message that the 192.168 test gets.
        Main main = openUnreachable(host, "dvr.example.com");
        assertEquals("Could not reach the device from outside. Check the port forwarding.",
                shadowOf(Screens.dialog()).getMessage().toString());

        Screens.press(Screens.dialog(), DialogInterface.BUTTON_NEGATIVE);   // Help
        // Main keeps its embedded screen in the private contents field; reading it by reflection
        // shows Help swapped it to Manual.
        assertTrue(ReflectionHelpers.getField(main, "contents") instanceof Manual);
        assertFalse(main.findViewById(R.id.port_forward_manual_button).isEnabled());
    }

    @Test
    public void playerAsksForTheDevicesWifiWhenALocalAddressIsNotFound() {
        // The same steps with a 192.168 address give the Wi-Fi warning instead of the port
        // forwarding one.
        openUnreachable(new Host(), "192.168.0.77");
        assertEquals("This is a local address. Connect to the same Wi-Fi as the device.",
                shadowOf(Screens.dialog()).getMessage().toString());
    }

    /** The player on a saved device that the DVR stand-in does not find at its address, until its warning shows. */
    private static Main openUnreachable(Host host, String address) {
        DeviceInfo device = PlayerSteps.storeDevice(host, "Shop");
        // Auto-login is turned off so the address set next is the one the player is left with.
        device.useAutoLogin = false;
        device.userAddr = address;
        // The change is written to the database before the player opens, because openDevice opens
        // the stored device at index 0.
        Database.updateDevice(device, true);
        Main main = (Main) PlayerSteps.openDevice(host, 0);
        // Blocks until a dialog shows, so callers can read it at once with Screens.dialog.
        Fixtures.awaitDialog();
        return main;
    }
}

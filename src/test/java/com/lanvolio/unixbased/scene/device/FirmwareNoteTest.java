package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.time.Duration;

/**
 * The home menu's background firmware check finds newer firmware for a device and stores
 * its release note, which opens from the device's row.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FirmwareNoteTest {
    @Test
    public void releaseNoteOpensFromTheRowOfADeviceWithNewFirmware() {
        Screens s = new Screens();
        // Shop is the device the check reports with newer firmware; Yard's row shows no update
        // button.
        DeviceInfo shop = device("Shop", "oldfw.test", 9000);
        // sortIndex is set by hand so that Shop lists before Yard.
        shop.sortIndex = 1;
        DeviceSteps.store(s.host.app, shop);
        DeviceInfo yard = device("Yard", "yard.test", 9000);
        yard.sortIndex = 2;
        DeviceSteps.store(s.host.app, yard);
        s.open(0);   // the home menu has started its background check
        String note = "Firmware 1.2.0.0 is available; this device runs 1.1.0.0.";
        // First the flag appears in memory; the note reaches the database later.
        Fixtures.await(() -> GlobalVariables.deviceList().stream().anyMatch(d -> d.hasNewFirmware));
        // The app lets the device go 200 ms after the check: the looper's clock stays while the note comes.
        Fixtures.await(Duration.ZERO, () -> Database.getDeviceList().stream().anyMatch(d -> note.equals(d.releaseNote)));

        assertEquals(Arrays.asList("Shop", "Yard"), s.names());
        // A device without newer firmware gets no update button.
        assertEquals(View.GONE, s.row(1).findViewById(R.id.update_btn).getVisibility());
        View update = s.row(0).findViewById(R.id.update_btn);
        assertEquals(View.VISIBLE, update.getVisibility());
        // The update button opens the stored release note.
        update.performClick();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update", shadowOf(shown).getTitle().toString());
        assertEquals(note, shadowOf(shown).getMessage().toString());
    }
}

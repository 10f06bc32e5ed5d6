package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J19: the release note the background firmware check left on a device opens from its row. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FirmwareNoteTest {
    @Test
    public void releaseNoteOpensFromTheRowOfADeviceWithNewFirmware() {
        Host host = new Host();
        DeviceInfo shop = device("Shop", "10.0.2.5", 9000);
        shop.sortIndex = 1;
        shop.isVersionUpdate = shop.hasNewFirmware = true;
        shop.releaseNote = "Firmware 2.0: sharper night view.";
        DeviceSteps.store(host.app, shop);
        DeviceInfo yard = device("Yard", "10.0.2.6", 9000);
        yard.sortIndex = 2;
        DeviceSteps.store(host.app, yard);
        Main main = DeviceSteps.openDeviceList(host);

        assertEquals(Arrays.asList("Shop", "Yard"), DeviceSteps.listedNames(main));
        RecyclerView rows = main.findViewById(R.id.listview);
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.update_btn).getVisibility());
        View update = rows.getChildAt(0).findViewById(R.id.update_btn);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();

        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update", shadowOf(note).getTitle().toString());
        assertEquals("Firmware 2.0: sharper night view.", shadowOf(note).getMessage().toString());
    }
}

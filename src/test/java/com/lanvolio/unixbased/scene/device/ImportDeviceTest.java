package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.appFolder;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17: devices imported from a file in the app's folder through ImportDevice. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImportDeviceTest {
    @Test
    public void importsTheDevicesOfAFileInTheAppFolder() throws Exception {
        Host host = new Host();
        File folder = appFolder(host.app);
        write(folder, "shop.pion", ShareDataUtils.createJsonString(Arrays.asList(
                device("Front door", "10.0.0.5", 9000), device("Yard", "10.0.0.6", 9001))));
        Main main = DeviceSteps.openDeviceList(host);

        Activity importer = DeviceSteps.chooseMenu(host, main, R.id.menu_import);
        ListView files = importer.findViewById(R.id.listview);
        assertEquals(Arrays.asList("DVR Viewer", "shop.pion"), texts(files));
        files.performItemClick(files.getChildAt(1), 1, 1);
        AlertDialog ask = DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 devices can be imported. Import them?", shadowOf(ask).getMessage().toString());

        assertEquals("2 devices imported.", ShadowToast.getTextOfLatestToast());
        DeviceSteps.returnResult(host, main, importer);
        assertEquals(Arrays.asList("Front door", "Yard"), DeviceSteps.listedNames(main));
    }

    /**
     * An export file read back: every field comes back, the encrypted login stays encrypted, other
     * files are not offered, and a device already registered (same address, port and name) is
     * skipped.
     */
    @Test
    public void exportFileIsReadBackAndDuplicatesAreSkipped() throws Exception {
        Host host = new Host();
        File folder = appFolder(host.app);
        DeviceInfo locked = device("Front door", "10.0.0.5", 9000);
        locked.isEncrypt = true;
        locked.encryptID();
        locked.encryptPassword();
        DeviceInfo yard = device("Yard", "10.0.0.6", 9001);
        write(folder, "mine.pion", ShareDataUtils.createJsonString(Arrays.asList(locked, yard)));
        write(folder, "notes.txt", "not a device file");
        DeviceSteps.store(host.app, device("Yard", "10.0.0.6", 9001));
        Main main = DeviceSteps.openDeviceList(host);

        for (String expected : new String[] { "1 devices imported.", "All devices are already registered." }) {
            Activity importer = DeviceSteps.chooseMenu(host, main, R.id.menu_import);
            ListView files = importer.findViewById(R.id.listview);
            assertEquals(Arrays.asList("DVR Viewer", "mine.pion"), texts(files));
            files.performItemClick(files.getChildAt(1), 1, 1);
            DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            DeviceSteps.returnResult(host, main, importer);
        }

        assertEquals(Arrays.asList("Yard", "Front door"), DeviceSteps.listedNames(main));
        DeviceInfo front = GlobalVariables.deviceList().get(1);
        Database.getAdditionalInfo(front);
        assertEquals(Arrays.asList("10.0.0.5", 9000, true, true, "admin", locked.password),
                Arrays.asList(front.userAddr, front.userPort, front.useAutoLogin, front.isEncrypt, front.decryptID(), front.password));
    }

    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }
}

/*
 * Writes an export file into the app's granted folder, holding one encrypted device and one device
 * already stored, next to a plain text file. It then imports the export file twice through the
 * import screen opened from the list's menu. The first import offers both devices but adds only
 * the new one; the second finds nothing new. The test checks the rows the import screen lists, the
 * dialog and toast texts, the final list order and every stored field of the imported device.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.appFolder;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Devices imported through ImportDevice from a file in the app's folder. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImportDeviceTest {
    /**
     * An export file read back: every field comes back, the encrypted login stays encrypted, other
     * files are not offered, and a device already registered (same address, port and name) is
     * skipped.
     */
    @Test
    public void exportFileIsReadBackAndDuplicatesAreSkipped() throws Exception {
        Screens s = new Screens().stored("Yard,10.0.0.6,9001");
        File folder = appFolder(s.host.app);
        DeviceInfo locked = device("Front door", "10.0.0.5", 9000);
        locked.isEncrypt = true;
        locked.encryptID();
        locked.encryptPassword();
        // This Yard matches the stored Yard on address, port and name, so only Front door can be
        // added.
        write(folder, "mine.pion", ShareDataUtils.createJsonString(Arrays.asList(locked, device("Yard", "10.0.0.6", 9001))));
        write(folder, "notes.txt", "not a device file");
        s.open(0);

        // The screen lists the folder's name first and then only the .pion file; notes.txt is not
        // offered.
        assertEquals(Arrays.asList("DVR Viewer", "mine.pion"), importFile(s));
        // The dialog counts both devices in the file before duplicates are dropped, while the
        // toast counts only those actually added.
        assertEquals("2 devices can be imported. Import them?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1 devices imported.", ShadowToast.getTextOfLatestToast());
        s.back();
        assertEquals(Arrays.asList("DVR Viewer", "mine.pion"), importFile(s));
        assertEquals("All devices are already registered.", ShadowToast.getTextOfLatestToast());
        s.back();

        assertEquals(Arrays.asList("Yard", "Front door"), s.names());
        DeviceInfo front = GlobalVariables.deviceList().get(1);
        Database.getAdditionalInfo(front);
        // The password is compared with the encrypted value written to the file, so it is stored
        // as that cipher text, while decryptID still returns the plain admin.
        assertEquals(Arrays.asList("10.0.0.5", 9000, true, true, "admin", locked.password),
                Arrays.asList(front.userAddr, front.userPort, front.useAutoLogin, front.isEncrypt, front.decryptID(), front.password));
    }

    /** Opens the import screen from the list's menu, taps the first file and confirms; returns the rows shown. */
    private static List<String> importFile(Screens s) {
        s.menu(R.id.menu_import);
        ListView files = s.next().findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        // Collects each visible row's text; row 0 is the folder heading, so the first file sits at
        // position 1.
        for (int i = 0; i < files.getChildCount(); i++) rows.add(((TextView) files.getChildAt(i)).getText().toString());
        // Position 1 and id 1 pick the first file, and the positive button then confirms the
        // import.
        files.performItemClick(files.getChildAt(1), 1, 1);
        DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);
        return rows;
    }
}

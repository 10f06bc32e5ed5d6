package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.scene.ExternalImport;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** A device file opened from another app (the manifest's VIEW filter) is imported by ExternalImport. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExternalImportTest {
    @Test
    public void fileOpenedFromAnotherAppIsImportedIntoTheShownList() throws Exception {
        // No stored devices, with the Live list open.
        Screens s = new Screens().open(0);
        // A device file outside the app's folder, as a mail app would hand it over.
        File mail = write(s.host.app.getCacheDir(), "office.pion",
                ShareDataUtils.createJsonString(Arrays.asList(device("Office", "10.0.1.5", 9000))));

        // Opening the file while the list is up starts ExternalImport on top of it.
        Activity importer = s.host.start(view(mail), null);
        assertTrue(importer instanceof ExternalImport);
        DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1 devices imported.", ShadowToast.getTextOfLatestToast());
        // The open list shows the import without being reopened.
        assertEquals(Arrays.asList("Office"), s.names());
        s.host.settle(null);
        // The importer closes after the import.
        assertTrue(importer.isDestroyed());
    }

    /**
     * With the app not running, ExternalImport prepares the app's data itself, skips a device
     * already registered, and ends the process a second after the import; a file that is no
     * device list is closed at once.
     */
    @Test
    public void withTheAppClosedTheImportSkipsRegisteredDevicesAndEndsTheProcess() throws Exception {
        Host host = new Host();
        // Yard is saved before the app starts, so the file's copy of it counts as registered.
        DeviceSteps.store(host.app, device("Yard", "10.0.1.6", 9001));
        File text = write(host.app.getCacheDir(), "readme.pion", "not a device list");
        // A file that is no device list gives no screen and no dialog.
        assertNull(host.start(view(text), null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A fresh Host: the app is not running for the second file.
        host = new Host();
        File mail = write(host.app.getCacheDir(), "office.pion", ShareDataUtils.createJsonString(Arrays.asList(
                device("Office", "10.0.1.5", 9000), device("Yard", "10.0.1.6", 9001))));
        host.start(view(mail), null);
        DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 devices imported.", ShadowToast.getTextOfLatestToast());
        // The process is still up right after the import.
        assertFalse(Host.exited());
        // One second of main-looper time runs the delayed exit, which ends with status 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(host.settle(null));
        assertEquals(0, AppRunner.exitStatus);

        // Yard, stored first, keeps its place; Office follows, and the file's Yard is skipped.
        assertEquals(Arrays.asList("Yard", "Office"), new Screens().open(0).names());
    }

    /** What a mail or file app sends when the user opens an attachment with this app. */
    private static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
    }
}

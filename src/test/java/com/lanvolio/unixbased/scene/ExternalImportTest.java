package com.lanvolio.unixbased.scene;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.scene.device.DeviceSteps;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J18: a device file opened from another app (the manifest's VIEW filter) is imported by ExternalImport. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExternalImportTest {
    @Test
    public void fileOpenedFromAnotherAppIsImportedIntoTheShownList() throws Exception {
        Host host = new Host();
        Main main = DeviceSteps.openDeviceList(host);
        File mail = write(host.app.getCacheDir(), "office.pion",
                ShareDataUtils.createJsonString(Arrays.asList(device("Office", "10.0.1.5", 9000))));

        Activity importer = host.start(view(mail), null);
        assertTrue(importer instanceof ExternalImport);
        DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1 devices imported.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Office"), DeviceSteps.listedNames(main));
        host.settle(null);
        assertTrue(importer.isDestroyed());
    }

    /** What a mail or file app sends when the user opens an attachment with this app. */
    public static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
    }
}

package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class QRScannerTest {
    private QRScanner scanner;

    @Before
    public void setUp() {
        GlobalVariables.temporaryDevice(null);
        scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
    }

    private static Frame frameOf(String code) {
        return new Frame.Builder().setBitmap(ShareDataUtils.generateQrCodeImage(code, 300, 300, false)).build();
    }

    @Test
    public void deviceCodeFromEditDeviceComesBackAsTheDevice() {
        DeviceInfo shown = new DeviceInfo();
        shown.name = "Shop";
        shown.userAddr = "dvr.example";
        shown.userPort = 9000;
        shown.id = "admin";
        shown.password = "1234";

        scanner.scan(frameOf(ShareDataUtils.generateQrCodeData(shown)));

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        DeviceInfo device = GlobalVariables.temporaryDevice();
        assertEquals("Shop", device.name);
        assertEquals("dvr.example", device.userAddr);
        assertEquals(9000, device.userPort);
        assertEquals("admin", device.id);
        assertEquals("1234", device.password);
    }

    @Test
    public void otherCodeIsShownAndScanningGoesOn() {
        scanner.scan(frameOf("https://www.example.com"));

        assertFalse(scanner.isFinishing());
        assertNull(GlobalVariables.temporaryDevice());
        assertEquals("https://www.example.com", ((TextView) scanner.findViewById(R.id.result_text)).getText().toString());
    }
}

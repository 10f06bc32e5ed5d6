/*
 * The QR path of device entry is tested in both directions. show() turns a generated QR bitmap
 * into an NV21 preview frame and passes it to a QRScanner's camera callback. scan() does this with
 * a device code and returns the form the scanner opens, whose fields come from that code's
 * comma-separated values. The second test reads a saved device's own QR image with a separately
 * built scanner and compares the fields in GlobalVariables.temporaryDevice.
 */
package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** A device added from a QR code, and a saved device shown as a QR code. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class QrDeviceTest {
    @Test
    public void scannedCodeIsAddedAsANewDeviceAndAgainAsADuplicate() {
        Screens s = new Screens().stored("Shop,127.0.0.10,9000").open(0);
        Fixtures.deliverToken("phone-token-9");
        s.menu(R.id.menu_add_qr_code);
        // Choosing the QR entry first asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(s.main).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog is taken off the queue so that the next started screen is the scanner.
        shadowOf(s.host.app).getNextStartedActivity();   // the system's permission dialog
        shadowOf(s.host.app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand because the permission dialog never runs.
        s.main.onRequestPermissionsResult(214, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        QRScanner scanner = (QRScanner) s.next();
        // A URL is not a device code: its text is shown and the scanner stays open.
        show(scanner, ShareDataUtils.generateQrCodeImage("https://www.example.com", 300, 300, false));
        assertEquals("https://www.example.com", ((TextView) scanner.findViewById(R.id.result_text)).getText().toString());
        assertFalse(scanner.isFinishing());   // not a device: shown, and scanning goes on
        Activity edit = scan(s, scanner);
        assertEquals("Add Device", ((TextView) edit.findViewById(R.id.title_text)).getText().toString());
        // The form's fields come from the code's values: Gate, gate.test, 9100 and admin, with
        // 1234 as the password.
        assertEquals("Gate", input(edit, R.id.device_name_layer));
        assertEquals("gate.test", input(edit, R.id.address_layer));
        assertEquals("9100", input(edit, R.id.port_layer));
        assertEquals("admin", input(edit, R.id.id_layer));
        edit.findViewById(R.id.save_btn).performClick();
        s.back();

        assertEquals(Arrays.asList("Shop", "Gate"), s.names());
        DeviceInfo saved = GlobalVariables.deviceList().get(1);
        // The saved device is second in the list after Shop, so its sortIndex is 2.
        assertEquals(2, saved.sortIndex);
        // The id and password are checked only after getAdditionalInfo has filled them into saved.
        Database.getAdditionalInfo(saved);
        assertEquals("admin", saved.id);
        assertEquals("1234", saved.password);
        assertEquals(16, saved.deviceId.length());   // push set-up: the key the DVR gave for its pushes

        // The same code again: the form warns that the device is saved already
        s.menu(R.id.menu_add_qr_code);
        edit = scan(s, (QRScanner) s.next());
        AddDeviceTest.save(edit);
        assertEquals("This device is already registered as Gate.", AddDeviceTest.dialogMessage());
    }

    @Test
    public void savedDeviceShowsAsAQrCodeThatReadsBack() {
        Screens s = new Screens();
        DeviceInfo shop = DeviceSteps.device("Shop", "192.168.0.10", 9000);
        shop.uuid = "dvr-0";
        // A comma inside a field checks that the separator survives encoding and reading back.
        shop.password = "12,34";   // the code's own field separator
        DeviceSteps.store(s.host.app, shop);
        s.open(0).row(0).findViewById(R.id.edit_btn).performClick();
        Activity edit = s.next();

        Bitmap qr = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        // The scanner is built and set up outside Host, so the read fills temporaryDevice without
        // opening a form.
        show(Robolectric.buildActivity(QRScanner.class).setup().get(), qr);   // another phone's scanner
        DeviceInfo read = GlobalVariables.temporaryDevice();
        assertEquals("Shop", read.name);
        assertEquals("192.168.0.10", read.userAddr);
        assertEquals(9000, read.userPort);
        assertEquals("12,34", read.password);
    }

    /** The scanner reads the Gate code and hands it to the form it opens. */
    private static Activity scan(Screens s, QRScanner scanner) {
        show(scanner, ShareDataUtils.generateQrCodeImage("DDNS,gate.test,9100,admin,1234,Gate,0", 300, 300, false));
        s.back();
        return s.next();
    }

    /** The scanner's camera sees the code: its preview comes up and sends a frame (NV21, the code's grey levels on white). */
    private static void show(QRScanner scanner, Bitmap code) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // surfaceCreated is called only while no camera is open, so a second frame on the same
        // scanner reuses the camera that is already open.
        if (ReflectionHelpers.getField(scanner, "camera") == null)
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes; at 640x480
        // that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma bytes of 128 carry no colour, and the luma plane is then filled with 255, which
        // is white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) nv21[y * size.width + x] = (byte) Color.green(code.getPixel(x, y));
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * Every field row uses the same inner input id, so the lookup goes through the row's layer
     * view first.
     */
    static String input(Activity edit, int layer) {
        return ((EditText) edit.findViewById(layer).findViewById(R.id.input)).getText().toString();
    }
}

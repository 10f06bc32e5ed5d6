/*
 * Opens the back camera when the preview surface is created, feeds each NV21 preview frame to the
 * Play Services barcode detector, and closes the camera when the surface goes away. The surface
 * callbacks own the camera: surfaceCreated sets camera and previewSize, onPreviewFrame reads
 * previewSize, and surfaceDestroyed clears the preview callback before releasing. The detector
 * lives from onCreate to onDestroy, so it outlasts every camera session.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import java.nio.ByteBuffer;

/**
 * Adds a device from a QR code. Camera preview frames go through the barcode detector; the first
 * code that parses as a device is left in GlobalVariables.temporaryDevice for EditDevice, with
 * RESULT_OK. Any other code is shown and scanning goes on.
 */
@SuppressWarnings("deprecation")
public class QRScanner extends DSActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private BarcodeDetector detector;
    private Camera camera;
    /**
     * Taken from the camera parameters in surfaceCreated; the frame's width and height must match
     * the size of each preview buffer handed to onPreviewFrame.
     */
    private Camera.Size previewSize;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_scanner);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.title_text)).setText(Localization.string("l10n_add_device_qr"));
        findViewById(R.id.close_btn).setOnClickListener((v) -> finish());
        resultText = findViewById(R.id.result_text);

        // With no formats set on the builder, the detector looks for every barcode format it
        // supports.
        detector = new BarcodeDetector.Builder(this).build();
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detector.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            // Continuous focus is set only when the camera lists it; otherwise setParameters is
            // skipped and the default focus mode stays.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            previewSize = params.getPreviewSize();
            // The screen is portrait and phone camera sensors are mounted landscape.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) return;
        // The callback is removed before stopping, so no frame reaches scan after the camera is
        // released; nulling camera makes a second destroy return early.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Wraps the preview bytes without copying them and reads them as NV21, the camera's
        // default preview format.
        scan(new Frame.Builder().setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21).build());
    }

    private void scan(Frame frame) {
        SparseArray<Barcode> codes = detector.detect(frame);
        // Codes are taken in the detector's order: the first that parses as a device ends the
        // screen and the rest are not looked at. Each code before it that does not parse is
        // written to resultText, so with several only the last one stays shown.
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.valueAt(i).rawValue;
            DeviceInfo device = ShareDataUtils.parseQrCodeData(code);
            if (device != null) {
                GlobalVariables.temporaryDevice(device);
                setResult(RESULT_OK);
                finish();
                return;
            }
            resultText.setText(code);
        }
    }
}

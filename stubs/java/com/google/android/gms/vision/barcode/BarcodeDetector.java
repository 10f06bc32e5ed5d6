// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Google Play services vision),
// which no public Maven registry serves. It finds QR codes, the one format this app asks for, by
// handing the frame to zxing; it is always operational since zxing is built in.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

public class BarcodeDetector {
    private final QRCodeReader reader = new QRCodeReader();

    public boolean isOperational() {
        return true;
    }

    /**
     * Finds at most one QR code, always at key 0; the real detector returns every code it finds.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        byte[] luminance = new byte[data.remaining()];
        data.get(luminance);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            Barcode barcode = new Barcode();
            barcode.rawValue = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            found.put(0, barcode);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return found;
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

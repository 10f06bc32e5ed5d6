// Stand-in for com.google.android.gms.vision.Frame (Google Play services vision), which no public
// Maven registry serves: one image, either a Bitmap or camera data whose first width*height bytes
// are the luminance plane (NV21, NV16 and YV12 all start with it).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    private Bitmap bitmap;
    private ByteBuffer data;
    private int width, height;

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Luminance plane of camera data; null for a Bitmap frame. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
            return this;
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

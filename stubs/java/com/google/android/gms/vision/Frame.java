// Stand-in for com.google.android.gms.vision.Frame (Google Play services vision), which no public
// Maven registry serves: one image of camera data whose first width*height bytes are the luminance
// plane (NV21, NV16 and YV12 all start with it).
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer data;
    private int width, height;

    /** Luminance plane of the camera data. */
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

        /**
         * The format is ignored here; the real Builder rejects unsupported formats.
         */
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

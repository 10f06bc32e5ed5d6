/*
 * Tracks one video tile's layout in unscaled units, with x and y as its centre. It turns that
 * layout into the screen quad in fb by applying a scale and an offset. updateAnimation moves the
 * layout from init to dest over time and rebuilds the quad on each call. visibleWidth and the edge
 * getters read that quad back, so they reflect the last updateVertex rather than the raw fields.
 */
package com.lanvolio.unixbased.view.data;

public class VideoData {
    public final BufferData fb = new BufferData();

    public int eventState = 0;
    public int channel = -1;

    /**
     * Size of the decoded video; isValid requires both to be positive along with the layout size.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    // ui data
    private float width = 0;
    private float height = 0;
    private float x = 0;
    private float y = 0;
    public float initPosX = 0;
    public float initPosY = 0;
    public float initWidth = 0;
    public float initHeight = 0;
    public float destPosX = 0;
    public float destPosY = 0;
    public float destWidth = 0;
    public float destHeight = 0;
    /**
     * Negative means finished. With the default 0 and initTimeMs 0, the first update at a positive
     * time ends at once and snaps to dest.
     */
    public long animDuration = 0;
    public long initTimeMs = 0;
    private long waitTimeMs = 0;

    public VideoData() {
    }

    /**
     * Copies only layout and animation state. The copy has its own fb at the default quad and
     * default eventState, channel and video size until it is updated.
     */
    public VideoData cloneData() {
        VideoData videoData = new VideoData();
        videoData.width = width;
        videoData.height = height;
        videoData.x = x;
        videoData.y = y;
        videoData.initPosX = initPosX;
        videoData.initPosY = initPosY;
        videoData.initWidth = initWidth;
        videoData.initHeight = initHeight;
        videoData.destPosX = destPosX;
        videoData.destPosY = destPosY;
        videoData.destWidth = destWidth;
        videoData.destHeight = destHeight;
        videoData.animDuration = animDuration;
        videoData.initTimeMs = initTimeMs;
        videoData.waitTimeMs = waitTimeMs;

        return videoData;
    }

    public boolean isValid() {
        return (0 < width && 0 < height && 0 < videoWidth && 0 < videoHeight);
    }

    public float unScaledX() {
        return x;
    }

    public float unScaledY() {
        return y;
    }

    /**
     * Screen width of the last built quad: its right edge (index 3) minus its left edge (index 0).
     */
    public float visibleWidth() {
        return fb.vertex(3) - fb.vertex(0);
    }

    public float visibleHeight() {
        return fb.vertex(7) - fb.vertex(1);
    }

    public float left() {
        return fb.vertex(0);
    }

    public float right() {
        return fb.vertex(3);
    }

    public float top() {
        return fb.vertex(1);
    }

    public float bottom() {
        return fb.vertex(7);
    }

    /**
     * Marks the animation finished, so later updateAnimation calls keep snapping to dest while
     * still applying the current offset and scale.
     */
    public void finishAnimation(float offsetX, float offsetY, float scale) {
        animDuration = -1;
        x = destPosX;
        y = destPosY;
        width = destWidth;
        height = destHeight;

        updateVertex(offsetX, offsetY, scale);
    }

    public void updateAnimation(long timeMs, float offsetX, float offsetY, float scale) {
        if (animDuration < 0) {
            // animation finished
            finishAnimation(offsetX, offsetY, scale);
            return;
        }

        if (initTimeMs < 0) {
            // init animation
            initTimeMs = timeMs;
            x = initPosX;
            y = initPosY;
            width = initWidth;
            height = initHeight;

            if (0 < waitTimeMs) {
                initTimeMs += waitTimeMs;
                waitTimeMs = -1;
            } else {
                updateVertex(offsetX, offsetY, scale);
                return;
            }
        }

        long currentTimeMs = timeMs - initTimeMs;
        // Before the start time nothing is rebuilt, and fb keeps its previous quad.
        if (currentTimeMs < 0) {
            return;
        } else if (animDuration < currentTimeMs) {
            // finish animation
            finishAnimation(offsetX, offsetY, scale);
            return;
        }

        // update animation by time
        float alpha = (float) currentTimeMs / animDuration;
        x = initPosX + (destPosX - initPosX) * alpha;
        y = initPosY + (destPosY - initPosY) * alpha;
        width = initWidth + (destWidth - initWidth) * alpha;
        height = initHeight + (destHeight - initHeight) * alpha;

        updateVertex(offsetX, offsetY, scale);
    }

    private void updateVertex(float offsetX, float offsetY, float scale) {
        // x and y are the centre: with x 100, width 50, scale 2 and offsetX 10, the centre is at
        // 210 and the quad spans 160 to 260.
        float centerX = x * scale + offsetX;
        float centerY = y * scale + offsetY;
        float w = width * scale * 0.5f;
        float h = height * scale * 0.5f;

        fb.updateVertex(centerX - w, centerY - h, centerX + w, centerY + h);
    }
}

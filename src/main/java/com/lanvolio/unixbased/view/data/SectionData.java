/*
 * Holds a section header's layout and its thumbnails. Its rectangle is animated from the init to
 * the dest values over time, and its y is shifted between zoom positions.
 */
package com.lanvolio.unixbased.view.data;

import android.graphics.RectF;

import com.lanvolio.unixbased.libs.CommonUtils;

import java.util.ArrayList;

public class SectionData {
    public static final int SECTION_HEIGHT = (int) CommonUtils.dp(25);
    public static final int SECTION_FONT_SIZE = (int) CommonUtils.dp(16);
    /**
     * Space left above the text when a SECTION_FONT_SIZE line is centred in SECTION_HEIGHT.
     */
    public static final int SECTION_OFFSET = (SECTION_HEIGHT - SECTION_FONT_SIZE) / 2;

    public final ArrayList<ThumbData> datas = new ArrayList<>();
    public String name = null;

    public float x = 0;
    public float y = 0;
    public float width = 0;
    public float height = 0;

    public float initX = 0;
    public float initY = 0;
    public float initWidth = 0;
    public float initHeight = 0;

    public float destX = 0;
    public float destY = 0;
    public float destWidth = 0;
    public float destHeight = 0;

    public float zoomInPos = 0;
    public float zoomOutPos = 0;

    // animation
    public long animDuration = -1;
    /**
     * A caller starts an animation by setting animDuration and a negative initTimeMs; -1 duration
     * means idle at dest.
     */
    public long initTimeMs = 0;

    /**
     * Fills and returns the caller's rect to avoid allocating one; offsetY shifts only the
     * vertical edges.
     */
    public RectF rect(RectF rect, float offsetY) {
        rect.top = y + offsetY;
        rect.left = x;
        rect.right = width;
        rect.bottom = rect.top + height;

        return rect;
    }

    public void updateAnimation(long timeMs) {
        // Works in three states. Idle (negative duration) snaps to dest, start (negative
        // initTimeMs) records the time and snaps to init, and running interpolates.
        if (animDuration < 0) {
            // animation finished
            x = destX;
            y = destY;
            width = destWidth;
            height = destHeight;
            return;
        }

        if (initTimeMs < 0) {
            // init animation
            initTimeMs = timeMs;
            x = initX;
            y = initY;
            width = initWidth;
            height = initHeight;
            return;
        }

        long currentTimeMs = timeMs - initTimeMs;
        // Elapsed time equal to the duration still yields alpha 1. Only going past it ends the
        // animation, and the recursive call then snaps to dest.
        if (animDuration < currentTimeMs) {
            // finish animation
            animDuration = -1;
            updateAnimation(timeMs);
            return;
        }

        // update animation by time
        float alpha = (float) currentTimeMs / animDuration;
        animFrame(alpha);
    }

    private void animFrame(float alpha) {
        x = initX + (destX - initX) * alpha;
        y = initY + (destY - initY) * alpha;
        width = initWidth + (destWidth - initWidth) * alpha;
        height = initHeight + (destHeight - initHeight) * alpha;
    }

    /**
     * Only y changes, always measured from initY: waitRatio 0.5 with initY 100 and zoomInPos 40
     * gives 70. A negative ratio moves toward zoomOutPos, and 0 leaves initY.
     */
    public void updateZoom(float waitRatio) {
        if (waitRatio > 0) {
            if (waitRatio > 1) {
                waitRatio = 1;
            }

            y = initY + (zoomInPos - initY) * waitRatio;
        } else {
            if (waitRatio < -1) {
                waitRatio = -1;
            }

            y = initY + (zoomOutPos - initY) * -waitRatio;
        }
    }
}

/*
 * Holds one thumbnail tile: its bitmap, file path and check state, plus layout fields that are
 * animated over time. loadImage first asks the database cache, then decodes the file or grabs a
 * video frame, scales it to 480×270 and stores the fresh result in the database. Layout moves
 * either from init to dest over time or from init toward the zoom-in or zoom-out set. rect turns
 * it into a drawable rectangle.
 */
package com.lanvolio.unixbased.view.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.utils.FileHandler;

public class ThumbData {
    private static final String TAG = "3R_ThumbData";

    public static final int THUMB_WIDTH = 480;
    public static final int THUMB_HEIGHT = 270;

    public Bitmap thumbnail = null;
    public String playtime = null;
    public String path = null;
    /**
     * loadImage sets this flag on failure but never clears or reads it.
     */
    public boolean isBroken = false; // thumbnail could not be loaded
    public boolean isChecked = false;

    // ui data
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

    public float zoomInX = 0;
    public float zoomInY = 0;
    public float zoomInWidth = 0;
    public float zoomInHeight = 0;

    public float zoomOutX = 0;
    public float zoomOutY = 0;
    public float zoomOutWidth = 0;
    public float zoomOutHeight = 0;

    // animation
    public long animDuration = -1;
    /**
     * Setting this negative along with a non-negative animDuration makes the next updateAnimation
     * start from the init values.
     */
    public long initTimeMs = 0;

    /**
     * A recycled bitmap counts as not loaded, so loadImage will load it again.
     */
    public boolean isLoaded() {
        return (thumbnail != null && !thumbnail.isRecycled());
    }

    /**
     * Recycles at once, so any reference a caller still holds to the old bitmap must not be drawn.
     */
    public void resetImage() {
        if (thumbnail == null) return;

        thumbnail.recycle();
        thumbnail = null;
    }

    public void loadImage(Context context) {
        // Returns at once when already loaded or without a path. isBroken is not checked, so each
        // call on a failed tile retries the whole load.
        if (isLoaded() || path == null) return;

        // try to load from database
        Bitmap bitmap = Database.getThumbnail(path);
        if (bitmap != null) {
            thumbnail = bitmap;
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);

        // Without playtime, the file handler decodes the path and stretches it to 480×270.
        if (playtime == null) {
            // load from file without playtime info
            bitmap = fileHandler.loadBitmapFromFile(context, path, THUMB_WIDTH, THUMB_HEIGHT, MediaUtils.RESIZE_IMAGE_STRETCH);
            if (bitmap == null) {
                if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to load thumbnail from file: " + path);

                isBroken = true;
                return;
            }
        } else {
            try {
                DocumentFile video = fileHandler.getDocumentFile(path);
                if (video == null) throw new Exception("No document file");

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, video.getUri());
                    // getFrameAtTime takes microseconds, so this requests the frame at one second.
                    bitmap = retriever.getFrameAtTime(1_000_000);
                } finally {
                    retriever.release();
                }
                if (bitmap == null) {
                    if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to load thumbnail from file: " + path);

                    isBroken = true;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isBroken = true;
                return;
            }

            // scaling loaded image
            bitmap = MediaUtils.getScaledImage(bitmap, THUMB_WIDTH, THUMB_HEIGHT, MediaUtils.RESIZE_IMAGE_STRETCH);
            if (bitmap == null) {
                if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to scale thumbnail");

                isBroken = true;
                return;
            }
        }

        // add thumbnail to database and assign
        Database.addThumbnail(path, bitmap);
        thumbnail = bitmap;
    }

    public void updateAnimation(long timeMs) {
        if (animDuration < 0) {
            // animation finished
            x = destX;
            y = destY;
            width = destWidth;
            height = destHeight;
            return;
        }

        // A negative initTimeMs starts the animation: the current time is recorded and the tile
        // snaps to init.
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
     * For a positive waitRatio all four values move from init toward the zoom-in set, and for a
     * negative one toward the zoom-out set. The ratio is clamped to ±1, and 0 restores the init
     * values.
     */
    public void updateZoom(float waitRatio) {
        if (waitRatio > 0) {
            if (waitRatio > 1) {
                waitRatio = 1;
            }

            x = initX + (zoomInX - initX) * waitRatio;
            y = initY + (zoomInY - initY) * waitRatio;
            width = initWidth + (zoomInWidth - initWidth) * waitRatio;
            height = initHeight + (zoomInHeight - initHeight) * waitRatio;
        } else {
            if (waitRatio < -1) {
                waitRatio = -1;
            }

            x = initX + (zoomOutX - initX) * -waitRatio;
            y = initY + (zoomOutY - initY) * -waitRatio;
            width = initWidth + (zoomOutWidth - initWidth) * -waitRatio;
            height = initHeight + (zoomOutHeight - initHeight) * -waitRatio;
        }
    }

    public float left() {
        return x;
    }

    public float right() {
        return x + width;
    }

    public float top() {
        return y;
    }

    public float bottom() {
        return y + height;
    }

    /**
     * Insets the tile by 1 on every side, so the rect is 2 smaller in width and height, and shifts
     * it down by offsetY.
     */
    public void rect(RectF rect, float offsetY) {
        rect.left = x + 1;
        rect.right = x + width - 1;
        rect.top = y + 1 + offsetY;
        rect.bottom = rect.top + height - 2;
    }
}

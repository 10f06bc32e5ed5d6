/*
 * Collects up to ten text lines and draws them, outlined, into a 1024×512 bitmap laid over the
 * video quad. addPosText and clearPosText edit the line list. updateTexture redraws every line
 * into a spare bitmap and swaps it into rawData, so getTexture returns the last finished drawing.
 * clear drops the lines and recycles both bitmaps, which updateTexture recreates when needed.
 */
package com.lanvolio.unixbased.view.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

public class PosData {
    public static final int TEX_SIZE_WIDTH = 1024;
    public static final int TEX_SIZE_HEIGHT = 512;
    private static final int FONT_SIZE = 40;
    private static final int STROKE_WIDTH = 6;
    private static final int LINE_COUNT = 10;

    // texture data
    private Bitmap rawData = null;
    /**
     * Target of the next updateTexture. After each swap it holds the previous rawData, or null
     * after the first pass.
     */
    private Bitmap offscreen = null;

    public final BufferData fb = new BufferData();
    public int channel = -1;

    private final String[] lines = new String[LINE_COUNT];
    private final TextPaint fillPaint, outlinePaint;

    public PosData() {
        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setTextSize(FONT_SIZE);

        outlinePaint = new TextPaint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setTextSize(FONT_SIZE);
        outlinePaint.setStrokeWidth(STROKE_WIDTH);
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    public void clear() {
        clearPosText();

        if (rawData != null) {
            rawData.recycle();
            rawData = null;
        }

        if (offscreen != null) {
            offscreen.recycle();
            offscreen = null;
        }
    }

    /**
     * sizeRatio is a percentage: 150 gives a 60 px font and a 9 px stroke. Line spacing in
     * updateTexture is fixed and does not scale with it.
     */
    public void setFontSize(float sizeRatio) {
        sizeRatio *= 0.01f;
        float fontSize = FONT_SIZE * sizeRatio;
        fillPaint.setTextSize(fontSize);
        outlinePaint.setTextSize(fontSize);
        outlinePaint.setStrokeWidth(STROKE_WIDTH * sizeRatio);
    }

    public void updateVertex(VideoData video, float waitRatio) {
        float videoWidth = video.visibleWidth();
        float videoHeight = video.visibleHeight();

        // top moves down from the video's top by waitRatio of its height. The quad is inset by 2%
        // of the width on both sides and ends 5 units above the video's bottom.
        float top = videoHeight * waitRatio;
        float bottom = -5;
        float left = videoWidth * 0.02f;
        float right = -left;

        left += video.left();
        right += video.right();
        top += video.top();
        bottom += video.bottom();

        fb.updateVertex(left, top, right, bottom);
    }

    public void addPosText(String text) {
        for (int i = 0; i < LINE_COUNT; ++i) {
            // Fills the first empty slot; lines stay contiguous because they are only ever cleared
            // all at once.
            if (lines[i] == null) {
                lines[i] = text;
                return;
            }
        }

        // When all ten slots are full, the oldest line is dropped and the rest shift up by one.
        System.arraycopy(lines, 1, lines, 0, LINE_COUNT - 1);
        lines[LINE_COUNT - 1] = text;
    }

    public void clearPosText() {
        for (int i = 0; i < LINE_COUNT; ++i) {
            lines[i] = null;
        }
    }

    public void updateTexture() {
        if (offscreen == null) {
            offscreen = Bitmap.createBitmap(TEX_SIZE_WIDTH, TEX_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(offscreen);
        offscreen.eraseColor(Color.TRANSPARENT);

        // Baselines start at 40 and step by 51, so the tenth line lands at 499, inside the
        // 512-pixel height.
        int y = 40;
        int lineSpace = 51;
        for (int i = 0; i < LINE_COUNT; ++i) {
            if (lines[i] == null) break;
            canvas.drawText(lines[i], 5, y, outlinePaint);
            canvas.drawText(lines[i], 5, y, fillPaint);
            y += lineSpace;
        }

        // swap offscreen texture to rawData
        Bitmap tmp = rawData;
        rawData = offscreen;
        offscreen = tmp;
    }

    public Bitmap getTexture() {
        return rawData;
    }
}

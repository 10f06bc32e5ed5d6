/*
 * Positions and textures a text label over a video quad. The shared fb quad is placed either as a
 * strip along the video's top edge or as one small cell near its top-right corner. Its UVs select
 * either the whole name texture or one of 16 cells across a texture strip. Both vertex methods
 * overwrite the same fb, so the quad matches whichever ran last. updateTexture renders name into a
 * reused 512×64 bitmap that getTexture returns.
 */
package com.lanvolio.unixbased.view.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.lanvolio.unixbased.libs.CommonUtils;

public class OsdData {
    public static final int TEX_SIZE_WIDTH = 512;
    public static final int TEX_SIZE_HEIGHT = 64;
    private static final float LOW_WIDTH = CommonUtils.dp(280);
    private static final float HIGH_WIDTH = CommonUtils.dp(120);
    private static final int FONT_SIZE = 38;

    public final BufferData fb = new BufferData();

    public int channel = -1;
    public String name = null;
    public int hh = -1;
    public int mm = -1;
    public int ss = -1;

    private Bitmap rawData = null;

    public void updateChannelVertex(VideoData video, float waitRatio) {
        float videoWidth = video.visibleWidth();
        float ratio = video.visibleHeight() / videoWidth;

        // Only when not waiting, any width past LOW_WIDTH grows by a square root. The excess
        // becomes sqrt(diff / HIGH_WIDTH) × HIGH_WIDTH, capped at diff. An excess up to HIGH_WIDTH
        // is kept, and an excess of 4 × HIGH_WIDTH shrinks to 2 × HIGH_WIDTH.
        if (waitRatio == 0 && LOW_WIDTH < videoWidth) {
            float diff = videoWidth - LOW_WIDTH;
            float add = (float) Math.sqrt(diff / HIGH_WIDTH) * HIGH_WIDTH;
            if (add > diff) add = diff;
            videoWidth = add + LOW_WIDTH;
        }

        float left = videoWidth * 0.02f;
        float right = videoWidth * 0.82f;
        float top = 0;
        float bottom = videoWidth * 0.11f;

        // The width is compressed only when waitRatio is 0, so this shift is always waitRatio
        // times the visible height. It lifts the strip above the video's top.
        float posWaitRatio = videoWidth * ratio * waitRatio;
        left += video.left();
        top += video.top() - posWaitRatio;
        right += left;
        bottom += top;

        fb.updateVertex(left, top, right, bottom);
    }

    public void updateTimeVertex(VideoData video, float timePos, float waitRatio) {
        float videoWidth = video.visibleWidth();
        float ratio = video.visibleHeight() / videoWidth;

        if (waitRatio == 0 && LOW_WIDTH < videoWidth) {
            float diff = videoWidth - LOW_WIDTH;
            float add = (float) Math.sqrt(diff / HIGH_WIDTH) * HIGH_WIDTH;
            if (add > diff) add = diff;
            videoWidth = add + LOW_WIDTH;
        }

        float left = 0;
        float top = 0;
        float padding = videoWidth * 0.02f;
        // One cell is 4.4% of the width wide and 10% of it tall.
        float right = videoWidth * 0.044f;
        float bottom = videoWidth * 0.1f;

        // distance from the right edge: padding plus room for 7 characters
        float offset = padding + right * 7;

        float posHeight = videoWidth * ratio;
        // padding is reused as a top inset of 0.1% of the visible height.
        padding = posHeight * 0.001f;
        // Each step of timePos moves the cell 82% of a cell width to the right, so neighbouring
        // cells overlap. timePos 0 starts the full offset left of video.right().
        float posTimePos = right * timePos * 0.82f;
        float posWaitRatio = posHeight * waitRatio;
        left += video.right() - offset + posTimePos;
        top += video.top() + padding - posWaitRatio;
        right += left;
        bottom += top;

        fb.updateVertex(left, top, right, bottom);
    }

    public void updateChannelUV() {
        fb.updateUv(0, 0, 1, 1);
    }

    public void updateTimeUV(int hh) {
        int offset;

        // A negative hour selects cell 10 of the strip.
        if (hh < 0) {
            offset = 10;
        } else {
            offset = hh;
        }

        // The strip is split into 16 equal cells, so hh 3 maps to u 0.1875 to 0.25.
        float bitmapDiff = 1f / 16f;
        float left = offset * bitmapDiff;
        float right = left + bitmapDiff;

        fb.updateUv(left, 0, right, 1);
    }

    public void updateTexture() {
        if (name == null || name.isEmpty()) return;

        if (rawData == null) {
            rawData = Bitmap.createBitmap(TEX_SIZE_WIDTH, TEX_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        }

        TextPaint fontPaint = new TextPaint();
        fontPaint.setAntiAlias(true);
        fontPaint.setColor(Color.WHITE);
        fontPaint.setTextSize(FONT_SIZE);

        TextPaint fontStrokePaint = new TextPaint();
        fontStrokePaint.setAntiAlias(true);
        fontStrokePaint.setColor(Color.BLACK);
        fontStrokePaint.setTextSize(FONT_SIZE);
        fontStrokePaint.setStrokeWidth(5);
        fontStrokePaint.setStyle(Paint.Style.STROKE);

        int x = 10;
        // ascent is negative, so ascent + height − descent is the free space left around the text.
        // The text top sits at 40% of that space, and subtracting ascent turns it into a baseline:
        // with ascent -35 and descent 9 the free space is 20 and the baseline is 8 + 35 = 43.
        float y = (fontPaint.ascent() + TEX_SIZE_HEIGHT - fontPaint.descent()) * 0.4f - fontPaint.ascent();

        rawData.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(rawData);
        // The outline is drawn first and the white fill over it, giving text with a black border.
        canvas.drawText(name, x, y, fontStrokePaint);
        canvas.drawText(name, x, y, fontPaint);
    }

    public Bitmap getTexture() {
        return rawData;
    }
}

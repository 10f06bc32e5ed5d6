/*
 * Base for layout modules that place video tiles on a RenderView. It holds the screen size, grid
 * shape, cell size and drag/edit state, plus helpers that write start and target geometry into
 * each VideoData for animation. Subclasses size cells in updateSetting, lay tiles out in
 * prepareRender, advance animations in updateFrame and handle gestures. Touch starts blocked until
 * allowTouch is called. Tiles are reached by sorted index through the renderer, and the scans here
 * cover sorted indexes 0 to 49.
 */
package com.lanvolio.unixbased.view.module;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.data.VideoData;

public abstract class RenderModule {
    protected static final String TAG = "3R_RenderModule";
    protected static final float SCREEN_RATIO_WIDTH = 16.0F / 9.0F;
    protected static final float SCREEN_RATIO_HEIGHT = 9.0F / 16.0F;

    public static final float OSD_LETTER_BOX_OFFSET_RATE = 0.18F;
    protected static final float ZOOM_THRESHOLD = 0.1F;
    protected static final float EDGE_SCROLL_VELOCITY = CommonUtils.density() * 5;


    protected RenderView render = null;
    protected float screenWidth = 0;
    protected float screenHeight = 0;

    protected int colCount = 0;
    protected int rowCount = 0;
    protected float thumbWidth = 0;
    protected float thumbHeight = 0;
    /**
     * Fraction of a cell's height added below each row as extra space; it is either 0 or
     * OSD_LETTER_BOX_OFFSET_RATE.
     */
    protected float osdOffsetRate = 0;
    protected boolean isEditMode = false;
    /**
     * Drag bookkeeping in sorted-index terms, with -1 meaning none. anchorIndex is where the drag
     * began, prevIndex is the last cell swapped with the anchor, and dragIndex is the slot the
     * dragged tile now occupies.
     */
    protected int anchorIndex = -1;
    protected int prevIndex = -1;
    protected int dragIndex = -1;
    protected float dragPosX = 0;
    protected float dragPosY = 0;

    /**
     * Starts true; the gesture handlers return early until allowTouch clears it.
     */
    protected boolean isPreventTouch = true;

    public RenderModule() {}

    public void allowTouch() {
        isPreventTouch = false;
    }

    /**
     * Cell sizes are not copied, so updateSetting must run on this module before its helpers
     * produce correct positions.
     */
    public void settingFromModule(RenderModule module) {
        colCount = module.colCount;
        rowCount = module.rowCount;
        screenWidth = module.screenWidth;
        screenHeight = module.screenHeight;
        osdOffsetRate = module.osdOffsetRate;
    }

    public void setRenderer(RenderView view) {
        render = view;
    }

    /**
     * The value is not validated here; the renderer is told only when one is attached.
     */
    public void setColumnCount(int column) {
        colCount = column;
        if (render != null) {
            render.columnCountChanged(colCount);
        }
    }

    public void setDrawBound(float width, float height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setOsdLetterBox(boolean fixedWidth) {
        osdOffsetRate = fixedWidth ? OSD_LETTER_BOX_OFFSET_RATE : 0;
    }

    public float getOsdOffsetRate() {
        return osdOffsetRate;
    }

    public int getColumnCount() {
        return colCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isEditMode() { return isEditMode;}

    /**
     * Reports animation while in edit mode, or while any of the first 50 sorted tiles has
     * animDuration above -1, which animation(video, true) sets.
     */
    public boolean isAnimated() {
        if (isEditMode) {
            return true;
        }

        if (render == null) {
            return false;
        }

        for (int i = 0; i < 50; i++) {
            VideoData video = render.videoBySortedIndex(i);
            if (video != null && video.animDuration > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns index when its tile's channel is below the channel count. Otherwise it searches
     * upward to 49 first, then downward to 0, for the nearest such tile. It falls back to 0 when
     * there is no renderer, no tile at index, or no valid tile at all. Example: if index 3 is
     * invalid, 4 is invalid and 5 is valid, the result is 5 even if 2 is valid.
     */
    protected int selectedIndexValidation(int index) {
        if (render == null) {
            return 0;
        }

        VideoData video = render.videoBySortedIndex(index);
        if (video == null) {
            return 0;
        } else if (video.channel < render.getChannelCount()) {
            return index;
        }

        for (int i = index + 1; i < 50; i++) {
            video = render.videoBySortedIndex(i);
            if (video != null && video.channel < render.getChannelCount()) {
                return i;
            }
        }

        for (int i = index - 1; i > -1; i--) {
            video = render.videoBySortedIndex(i);
            if (video != null && video.channel < render.getChannelCount()) {
                return i;
            }
        }

        Log.w(TAG, "Selectable index not found");
        return 0;
    }

    protected void animation(VideoData video, boolean animate) {
        if (video == null) {
            return;
        }

        // A value of -1 marks the tile as not animating, which isAnimated checks; initTimeMs is
        // reset in both cases.
        video.animDuration = animate ? 200 : -1;
        video.initTimeMs = -1;
    }

    protected void transFrameGrid(VideoData video, int x, int y, float ratio, float offsetX, float offsetY) {
        if (video == null) {
            return;
        }

        // Target centre of cell (x, y). Each row is pushed down by one OSD band for itself and
        // every row above it. With thumbHeight 100 and osdOffsetRate 0.18, row 1 centres at
        // offsetY + 100 + 36 + 50 = offsetY + 186.
        float referX = offsetX + x * thumbWidth + thumbWidth / 2;
        float referY = offsetY + y * thumbHeight + (y + 1) * thumbHeight * osdOffsetRate + thumbHeight / 2;

        transFramePos(video, referX, referY, ratio);
    }

    protected void transFramePos(VideoData video, float x, float y, float ratio) {
        if (video == null) {
            return;
        }

        final float frame_width = video.visibleWidth();
        final float frame_height = video.visibleHeight();

        // A tile with negative visible size, or one lying wholly above or below the screen, starts
        // at the target centre with the cell size negated. Otherwise it starts from its current
        // on-screen rectangle.
        if (frame_width < 0 || frame_height < 0 || video.bottom() < 0 || video.top() > screenHeight) {
            video.initPosX = x;
            video.initPosY = y;
            video.initWidth = -thumbWidth;
            video.initHeight = -thumbHeight;
        } else {
            video.initPosX = video.left() + frame_width / 2;
            video.initPosY = video.top() + frame_height / 2;
            video.initWidth = frame_width;
            video.initHeight = frame_height;
        }

        video.destPosX = x;
        video.destPosY = y;
        // ratio scales the target cell: 1.0 for normal layout, 0.8 for shrunk edit-mode tiles, 1.2
        // for the floating dragged tile, and -1 from scaleFrame in prepareRender.
        video.destWidth = thumbWidth * ratio;
        video.destHeight = thumbHeight * ratio;
    }

    /**
     * Starts from the tile's current rectangle and keeps its target position at its unscaled
     * coordinates; only the target size changes with ratio.
     */
    protected void scaleFrame(VideoData video, float ratio) {
        if (video == null) {
            return;
        }

        final float frame_width = video.visibleWidth();
        final float frame_height = video.visibleHeight();

        video.initPosX = video.left() + frame_width / 2;
        video.initPosY = video.top() + frame_height / 2;
        video.initWidth = frame_width;
        video.initHeight = frame_height;

        video.destPosX = video.unScaledX();
        video.destPosY = video.unScaledY();
        video.destWidth = thumbWidth * ratio;
        video.destHeight = thumbHeight * ratio;
    }

    /**
     * Smallest square grid, from 2x2 up to 6x6, with at least channelCount cells. For example, 5
     * channels give 3 (9 cells), 17 give 5, and anything over 25 stays at 6.
     */
    public static int getFitMatrix(int channelCount) {
        int matrix = 2;
        int totalCount = matrix * matrix;
        while (totalCount < channelCount && matrix < 6) {
            matrix += 1;
            totalCount = matrix * matrix;
        }
        return matrix;
    }

    public abstract boolean updateSetting();
    public abstract void prepareRender(boolean animate, boolean dragOff);
    public abstract void updateFrame();

    public abstract void gestureTap(MotionEvent e);
    public abstract void gestureDoubleTap(MotionEvent e);
    public abstract void gestureLongPressStart(float x, float y);
    public abstract void gestureLongPress(MotionEvent e, boolean animate);
    public abstract void gesturePan(MotionEvent e);
}

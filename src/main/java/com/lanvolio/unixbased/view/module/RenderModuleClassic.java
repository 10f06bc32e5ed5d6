/*
 * Paged square-grid layout: the grid is colCount by colCount cells, tiles fill it page by page in
 * sorted order, and the page shown is the one that holds the renderer's selectedIndex.
 * updateSetting sizes the cells from the screen and scale type, prepareRender lays out the current
 * page and reports its channels as a bitmask, and updateFrame steps each tile's animation.
 * Gestures select a tile on tap, pass it on double tap, flip pages on a horizontal fling and
 * change the column count on pinch. A long press enters edit mode, where dragging swaps sort
 * positions with the cell under the finger until the press ends.
 */
package com.lanvolio.unixbased.view.module;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.view.data.VideoData;

public class RenderModuleClassic extends RenderModule {
    /**
     * Zero-based page chosen by the last prepareRender; findIndexByPos adds pageNo times the cell
     * count to turn a touch into a sorted index.
     */
    private int pageNo = -1;

    /**
     * Margins around the grid: sideSpace splits the horizontal slack evenly, and upperSpace puts a
     * third of the vertical slack above the grid.
     */
    private float upperSpace = 0;
    private float sideSpace = 0;

    private float prevTouchX = 0;
    private float prevTouchY = 0;
    /**
     * Smoothed pan movement per event. It is reset on ACTION_DOWN and read when a one-finger
     * gesture ends to decide a page flip.
     */
    private float flingVelocityX = 0;
    private float flingVelocityY = 0;

    /**
     * Accumulated pinch scale for the current two-finger gesture, 1.0 when idle. zoomLength is the
     * previous finger distance times ZOOM_THRESHOLD, and 0 means there is no previous sample.
     */
    private float zoomDiffer = 1.0f;
    private float zoomLength = 0;
    /**
     * Once a second pointer appears, the rest of the gesture is handled as a pinch until an up,
     * cancel or outside event.
     */
    private boolean isDualTouched = false;

    public RenderModuleClassic() {}

    @Override
    public boolean updateSetting() {
        if (render == null) {
            return false;
        } else if (screenWidth < 1 || screenHeight < 1) {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Invalid screen size: " + screenWidth + ", " + screenHeight);
            }
            return false;
        }

        // The grid is never smaller than 2x2; a lower count is raised and reported back to the
        // renderer.
        if (colCount < 2) {
            colCount = 2;
            render.columnCountChanged(colCount);
        }

        //optimized for 1:1
        rowCount = colCount;

        // Start from a 16:9 area fitted both ways. The height-based width shrinks by the OSD rate
        // and the width-based height grows by it, since each row carries extra OSD space. On
        // 1920x1080 with no OSD, this gives 1920 by 1080.
        final float osdOffsetRounded = (1 + osdOffsetRate);
        float desktopWidth = screenHeight * SCREEN_RATIO_WIDTH * (1.0f - osdOffsetRate);
        float desktopHeight = screenWidth * SCREEN_RATIO_HEIGHT * (1 + osdOffsetRate);

        // The renderer's scale type applies only in landscape; portrait always takes the fit
        // branch.
        int editScale = (screenWidth > screenHeight) ? render.scaleType() : -1;

        // 1: fill width, 2: fill height, 3: fill both, otherwise fit into the screen
        switch (editScale) {
            case 1:
                desktopWidth = screenWidth;
                break;

            case 2:
                desktopHeight = screenHeight;
                break;

            case 3:
                desktopWidth = screenWidth;
                desktopHeight = screenHeight;
                break;

            // Fit: if the height-based width is too wide, width is clamped to the screen and the
            // width-based height is kept; otherwise height fills the screen. For example,
            // 2000x1000 with no OSD gives a width of 1777.8, which fits, so the area is 1777.8 by
            // 1000.
            default:
                if (desktopWidth > screenWidth) {
                    desktopWidth = screenWidth;
                } else {
                    desktopHeight = screenHeight;
                }
                break;
        }

        thumbWidth = desktopWidth / colCount;
        // Dividing by 1 + osdOffsetRate leaves room for the OSD band, so rowCount rows of
        // thumbHeight * (1 + osdOffsetRate) exactly fill desktopHeight.
        thumbHeight = desktopHeight / osdOffsetRounded / rowCount;

        upperSpace = (screenHeight - desktopHeight) * 0.33f;
        sideSpace = (screenWidth - desktopWidth) * 0.5f;

        return true;
    }

    @Override
    public void prepareRender(boolean animate, boolean dragOff) {
        if (!updateSetting()) {
            return;
        }

        if (render == null) {
            return;
        }

        int index = 0;
        int channelCount = render.getChannelCount();
        int cellCount = colCount * rowCount;

        // Walk pages of cellCount until one contains selectedIndex, or fall back to page 0 when it
        // is at or past the channel count. Example: 9 cells, 20 channels and selectedIndex 12 stop
        // at index 9, page 1.
        pageNo = 0;
        while (index < channelCount) {
            if (render.selectedIndex >= index && render.selectedIndex < (index + cellCount)) {
                break;
            }
            pageNo += 1;
            index += cellCount;
        }
        if (index >= channelCount) {
            index = 0;
            pageNo = 0;
        }

        // Every tile first gets a target size from ratio -1, so only the tiles placed on this page
        // below end with a positive cell-sized target.
        for (int i = 0; i < 50; i++) {
            VideoData video = render.videoBySortedIndex(i);
            scaleFrame(video, -1);
            animation(video, animate);
        }

        int lastPageCount = 0;
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {
                VideoData video = render.videoBySortedIndex(index++);
                if (video != null) {
                    transFrameGrid(video, x, y, 1.0f, sideSpace, upperSpace);
                    // Bitmask of the channels on this page: channels 0 and 3 give 0b1001.
                    lastPageCount |= (1 << video.channel);
                }
            }
        }

        if (render.listener != null) {
            render.listener.onPageChanged(lastPageCount);
        }
    }

    /**
     * Rows are thumbHeight plus the OSD band tall. Math.floor keeps small negative offsets from
     * truncating to cell 0, so touches outside the grid return -1. Example: 3x3 grid, pageNo 1,
     * cell (2, 1) gives 9 + 5 = 14.
     */
    private int findIndexByPos(float x, float y) {
        float posX = x - sideSpace;
        float posY = y - upperSpace;
        float addRowHeight = thumbHeight + thumbHeight * osdOffsetRate;

        int cellX = (int) Math.floor(posX / thumbWidth);
        int cellY = (int) Math.floor(posY / addRowHeight);
        int cellCount = colCount * rowCount;

        if (cellX < 0 || cellX >= colCount || cellY < 0 || cellY >= rowCount) {
            return -1;
        } else {
            return pageNo * cellCount + (cellY * colCount + cellX);
        }
    }

    /**
     * Index 0 or above enters edit mode and -1 leaves it. In edit mode each cell of the current
     * page is re-targeted. When animate is true, the dragged tile becomes the floating channel at
     * the touch point at 1.2 scale and the rest shrink to 0.8. When it is false, every tile is
     * placed at full size and finishAnimation is called on it. Leaving edit mode re-lays out the
     * page and reports the sort change.
     */
    private void updateEditMode(int index, float posX, float posY, boolean animate) {
        if (render == null) {
            return;
        }

        isEditMode = index > -1;
        dragIndex = index;
        if (index < 0) {
            anchorIndex = -1;
        } else {
            anchorIndex = index;
        }
        prevIndex = -1;

        int page = 0;
        int channelCount = render.getChannelCount();
        int size = colCount * rowCount;

        if (size < 1) {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Invalid size: " + colCount + " by " + rowCount);
            }
            return;
        }

        // Unlike prepareRender, page here holds the first sorted index of the current page, not a
        // page number, and the loop below counts up from it.
        while (page < channelCount) {
            if (render.selectedIndex >= page && render.selectedIndex < (page + size)) {
                break;
            }
            page += size;
        }
        if (page >= channelCount) {
            page = 0;
        }

        if (isEditMode) {
            for (int y = 0; y < rowCount; y++) {
                for (int x = 0; x < colCount; x++) {
                    VideoData video = render.videoBySortedIndex(page);

                    if (page == dragIndex && animate) {
                        render.setFloatingChannel(video);
                        transFramePos(video, posX, posY, 1.2f);
                    } else if (animate) {
                        transFrameGrid(video, x, y, 0.8f, sideSpace, upperSpace);
                    } else {
                        transFrameGrid(video, x, y, 1.0f, sideSpace, upperSpace);
                        if (video != null) {
                            video.finishAnimation(0, 0, 1.0f);
                        }
                    }

                    animation(video, animate);
                    page += 1;
                }
            }
        } else {
            prepareRender(true, false);
            render.sortChanged();
        }
    }

    private void pinchColumnChange(float diff) {
        if (render == null) {
            return;
        }

        if (diff < 0.7f) {
            final int maxCount = getFitMatrix(render.getChannelCount());
            if (colCount < maxCount) {
                colCount += 1;
                render.columnCountChanged(colCount);
                prepareRender(true, true);
            }
        } else if (diff > 1.4f) {
            if (colCount > 2) {
                colCount -= 1;
                render.columnCountChanged(colCount);
                prepareRender(true, true);
            } else {
                render.requestHighRes();
            }
        }
    }

    @Override
    public void updateFrame() {
        long time = System.currentTimeMillis();

        if (render == null) {
            return;
        }

        // While a drag is active, the dragged tile follows the last touch point and may swap cells
        // before animations are stepped.
        if (dragIndex > -1) {
            drag(render.videoBySortedIndex(dragIndex), dragPosX, dragPosY);
        }

        for (int i = 0; i < 50; i++) {
            VideoData video = render.videoBySortedIndex(i);

            if (video == null) {
                continue;
            }

            video.updateAnimation(time, 0, 0, 1.0f);
        }
    }

    @Override
    public void gestureTap(MotionEvent e) {
        if (isPreventTouch) {
            return;
        }

        if (render == null) {
            return;
        }

        if (render.isHighResMode()) {
            return;
        }

        // Only a tile whose channel is below the channel count becomes selected; touches on empty
        // or out-of-grid spots change nothing.
        int index = findIndexByPos(e.getX(), e.getY());
        VideoData video = render.videoBySortedIndex(index);
        if (video != null && video.channel < render.getChannelCount()) {
            render.selectedIndex = index;
            render.requestRender();
        }
    }

    @Override
    public void gestureDoubleTap(MotionEvent e) {
        if (isPreventTouch) {
            return;
        }

        if (render == null) {
            return;
        }

        int index = findIndexByPos(e.getX(), e.getY());
        VideoData video = render.videoBySortedIndex(index);
        if (video != null && video.channel < render.getChannelCount()) {
            render.doubleClicked(e, video);
        }
    }

    @Override
    public void gestureLongPressStart(float posX, float posY) {
        if (isPreventTouch) {
            return;
        }

        if (render == null) {
            return;
        }

        dragPosX = posX;
        dragPosY = posY;

        int index = findIndexByPos(posX, posY);
        if (index > -1) {
            VideoData video = render.videoBySortedIndex(index);
            if (video != null && video.channel < render.getChannelCount()) {
                // selectedIndex only moves to a valid channel, but edit mode starts for any cell
                // inside the grid.
                render.selectedIndex = index;
            }

            // The non-animated call lays every tile out at full cell size and calls
            // finishAnimation on it; the animated call then re-targets the tiles for edit mode.
            updateEditMode(index, posX, posY, false);
            updateEditMode(index, posX, posY, true);
        }
    }

    @Override
    public void gestureLongPress(MotionEvent e, boolean animate) {
        if (isPreventTouch) {
            return;
        }

        dragPosX = e.getX();
        dragPosY = e.getY();

        // animate set to true ends edit mode through index -1, which re-lays out the page and
        // reports the sort change. Otherwise only the drag point moves, and updateFrame applies
        // it.
        if (animate) {
            updateEditMode(-1, 0, 0, true);
        }
    }

    @Override
    public void gesturePan(MotionEvent e) {
        if (isPreventTouch) {
            return;
        }

        if (render == null) {
            return;
        }

        // Checked only when a one-finger gesture ends. A smoothed horizontal velocity above 30 and
        // more than twice the vertical one flips the page: rightward goes to the previous page and
        // leftward to the next. Nothing happens when the renderer has no listener.
        if (processPanGesture(e)) {
            float velocityX = flingVelocityX;
            float velocityY = flingVelocityY;

            float vX = velocityX < 0 ? -velocityX : velocityX;
            float vY = velocityY < 0 ? -velocityY : velocityY;

            if (vX > 30 && vX > 2 * vY) {
                if (render.listener != null) {
                    if (velocityX > 0) {
                        moveToPrevPage();
                    } else if (velocityX < 0) {
                        moveToNextPage();
                    }
                }
            }
        }
    }

    /**
     * Wraps around: from page 0 it jumps to the same cell on the last page. With 4 cells and last
     * selectable index 9 (last page 2), selected 1 becomes 1 + 8 = 9. selectedIndexValidation then
     * moves it if that cell holds no valid channel. A single page changes nothing.
     */
    private void moveToPrevPage() {
        if (render == null) {
            return;
        }

        int cellCount = colCount * rowCount;
        int lastIndex = render.lastSelectableIndex();

        final int pageNumberCurrent = (int) Math.floor(render.selectedIndex / (float) cellCount);
        final int pageNumberLast = (int) Math.floor(lastIndex / (float) cellCount);
        if (pageNumberLast == 0) {
            return;
        }

        int index = (pageNumberCurrent > 0) ? render.selectedIndex - cellCount : render.selectedIndex + cellCount * pageNumberLast;
        render.selectedIndex = selectedIndexValidation(index);
        prepareRender(true, false);
        render.requestRender();
    }

    /**
     * From the last page it wraps to the same cell on page 0. With 4 cells and last page 2,
     * selected 9 becomes 9 - 8 = 1.
     */
    private void moveToNextPage() {
        if (render == null) {
            return;
        }

        int cellCount = colCount * rowCount;
        int lastIndex = render.lastSelectableIndex();

        final int pageNumberCurrent = (int) Math.floor(render.selectedIndex / (float) cellCount);
        final int pageNumberLast = (int) Math.floor(lastIndex / (float) cellCount);

        if (pageNumberLast == 0) {
            return;
        }

        int index = (pageNumberCurrent < pageNumberLast) ? render.selectedIndex + cellCount : render.selectedIndex - cellCount * pageNumberLast;
        render.selectedIndex = selectedIndexValidation(index);
        prepareRender(true, false);
        render.requestRender();
    }

    /**
     * Returns true only when a one-finger gesture ends, which lets gesturePan check for a fling; a
     * pinch never flips a page.
     */
    private boolean processPanGesture(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            flingVelocityX = 0;
            flingVelocityY = 0;
        }

        if (e.getPointerCount() > 1) {
            isDualTouched = true;
        }

        if (isDualTouched) {
            pinchScale(e);
            return false;
        } else {
            panScroll(e);
            return e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE || e.getAction() == MotionEvent.ACTION_UP;
        }
    }

    private void panScroll(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevTouchX = x;
                prevTouchY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // End events add no movement, so the velocity gesturePan reads comes only from
                // down and move events.
                return;
        }

        float diffX = (x - prevTouchX);
        float diffY = (y - prevTouchY);
        // Smoothing: about a third of the old value plus two thirds of this step. For example, an
        // old value of 30 and a step of 15 give (30 + 30) * 0.33 = 19.8.
        flingVelocityX = (flingVelocityX + diffX + diffX) * 0.33f;
        flingVelocityY = (flingVelocityY + diffY + diffY) * 0.33f;

        prevTouchX = x;
        prevTouchY = y;
    }

    private void pinchScale(MotionEvent e) {
        // At the end of the pinch, the accumulated scale is applied as a column change once, and
        // the state is reset for the next gesture.
        if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE || e.getAction() == MotionEvent.ACTION_UP) {
            isDualTouched = false;
            pinchColumnChange(zoomDiffer);
            zoomLength = 0;
            zoomDiffer = 1.0f;
            return;
        }

        // With one pointer left, the distance baseline is dropped so the next two-finger sample
        // starts fresh instead of comparing with a stale distance.
        if (e.getPointerCount() < 2) {
            zoomLength = 0;
            return;
        }

        float x1 = e.getX(0), y1 = e.getY(0);
        float x2 = e.getX(1), y2 = e.getY(1);
        float distance = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        float zoomValue = distance * ZOOM_THRESHOLD;

        if (zoomLength != 0) {
            // Ratio of this distance to the previous one, clamped to [ZOOM_THRESHOLD, 2.0],
            // multiplied into zoomDiffer. Distances 200 then 180 give 0.9, and two such steps give
            // 0.81, below the 0.7 needed to add a column only after more steps.
            float diffRatio = zoomValue / zoomLength;
            if (diffRatio > 2.0f) {
                diffRatio = 2.0f;
            }
            if (diffRatio < ZOOM_THRESHOLD) {
                diffRatio = ZOOM_THRESHOLD;
            }
            zoomDiffer *= diffRatio;
        }
        zoomLength = zoomValue;
    }

    /**
     * Moves the dragged tile's target to the touch point. When the point is over another cell, it
     * calls swapSortIndex(anchorIndex, prevIndex) to undo the previous swap, swaps anchorIndex
     * with the new cell, and reflows the page's other tiles at 0.8 scale.
     */
    private void drag(VideoData video, float x, float y) {
        if (video == null || render == null) {
            return;
        }

        video.destPosX = x;
        video.destPosY = y;

        int index = findIndexByPos(x, y);
        if (index < 0 || index == dragIndex || index >= 50) {
            return;
        }

        int page = 0;
        int size = colCount * rowCount;
        if (size < 1) {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Invalid size: " + colCount + " by " + rowCount);
            }
            return;
        }

        // This page scan is bounded by the 50 sorted slots rather than the channel count.
        while (page < 50) {
            if (render.selectedIndex >= page && render.selectedIndex < (page + size)) {
                break;
            }
            page += size;
        }
        if (page >= 50) {
            page = 0;
        }

        if (prevIndex > -1) {
            render.swapSortIndex(anchorIndex, prevIndex);
            prevIndex = -1;
        }
        render.swapSortIndex(anchorIndex, index);
        dragIndex = index;

        // Moving back to the anchor cell leaves prevIndex at -1, so there is nothing to undo on
        // the next swap.
        if (anchorIndex != index) {
            prevIndex = index;
        }

        for (int y2 = 0; y2 < rowCount; y2++) {
            for (int x2 = 0; x2 < colCount && page < 50; x2++) {
                // The dragged slot is skipped so the floating tile is not pulled back into the
                // grid.
                if (page == dragIndex) {
                    page += 1;
                    continue;
                }

                video = render.videoBySortedIndex(page++);
                transFrameGrid(video, x2, y2, 0.8f, sideSpace, upperSpace);
                animation(video, true);
            }
        }
    }
}

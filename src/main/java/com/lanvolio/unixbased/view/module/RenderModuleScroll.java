/*
 * Drives a vertically scrolling grid of video tiles: tiles are laid out in rows of colCount, one
 * scroll offset is kept in position, and every tile's destPosY moves by the same delta whenever
 * that offset changes. A one-finger pan sets velocity, which updateFrame applies each frame and
 * decays once the finger lifts; scrollFinished then starts an auto-scroll that snaps the nearest
 * row to the top. A two-finger pinch changes the column count, and a long press starts an edit
 * mode where the dragged tile follows the finger and swaps sort order with the tile beneath it.
 * Code that moves the grid must update position and destPosY together, and
 * checkTransformValidation clamps both after each frame's motion.
 */
package com.lanvolio.unixbased.view.module;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.view.data.VideoData;

public class RenderModuleScroll  extends RenderModule
{
	/**
	 * Subtracted from brakeRate each frame while no finger is down, so brakeRate falls from 1 to
	 * its floor of 0 in about 334 frames.
	 */
	private static final float DECELERATION = 0.003f;
	/**
	 * Largest distance one auto-scroll frame may move, as returned by CommonUtils.dp for 20.
	 */
	private static final float AUTO_SCROLL_SPEED = CommonUtils.dp(20.f);

	/**
	 * upperSpace is the highest allowed position, boundary the total height of all rows, and
	 * lowerSpace the screen height left below the rows that fit.
	 */
	private float upperSpace = 0.f;
	private float lowerSpace = 0.f;
	private float position = 0.f;
	private float boundary = 0.f;
	private float flingVelocityX = 0.f;
	private float flingVelocityY = 0.f;
	/**
	 * Target position of the snap auto-scroll set by scrollFinished.
	 */
	private float autoPos = 0.f;
	private float velocity = 0.f;
	/**
	 * Per-frame scroll applied while a dragged tile sits near the top or bottom edge.
	 */
	private float constVelocity = 0.f;
	private float prevTouchX = 0.f;
	private float prevTouchY = 0.f;
	/**
	 * Per-frame multiplier on velocity; it stays 1 while touched and decays after lift.
	 */
	private float brakeRate = 1.f;
	/**
	 * Product of finger-distance ratios since the pinch began; 1 means no change.
	 */
	private float zoomDiffer = 1.f;
	private float zoomLength = 0.f;
	private boolean isAutoScroll = false;
	private boolean isDualTouched = false;
	private boolean isTouched = false;
	private boolean isUserInput = false;

	@Override public boolean isAnimated()
	{
		if(isAutoScroll || velocity != 0.f)
			return true;

		return super.isAnimated();
	}

	/**
	 * Recomputes the layout, e.g. 10 channels in 3 columns give 4 rows, and a 1080-wide screen
	 * gives 360-wide thumbs of height 202.5 (16:9). Returns false when there is no render or the
	 * screen is smaller than 1 px.
	 */
	@Override public boolean updateSetting()
	{
		if(render == null)
			return false;

		if(screenWidth < 1.f || screenHeight < 1.f)
		{
			if(DebugUtils.isDebugMode)
				Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);

			return false;
		}

		if(colCount < 1)
		{
			colCount = 1;
			render.columnCountChanged(colCount);
		}

		rowCount = (int)Math.ceil((float)render.getChannelCount() / (float)colCount);

		thumbWidth = screenWidth / (float)colCount;
		thumbHeight = thumbWidth * 0.5625f;

		float offset = thumbHeight * osdOffsetRate;
		float gridHeight = thumbHeight + offset;

		upperSpace = offset;
		boundary = rowCount * gridHeight;

		float visibleH = screenHeight * 0.8f;
		// At least twice the column count in rows is assumed visible when sizing lowerSpace.
		int minRowVisibleCount = colCount << 1;
		int visibleRow = (int)Math.floor(visibleH / gridHeight);

		if(visibleRow < minRowVisibleCount)
			visibleRow = minRowVisibleCount;

		lowerSpace = screenHeight - (visibleRow * gridHeight) - offset;

		if(lowerSpace < 0.f)
			lowerSpace = 0.f;

		return true;
	}

	/**
	 * Clears touch state, resets tiles at sorted indices 0 to 49, lays out the grid, then
	 * re-derives position from the first tile.
	 */
	@Override public void prepareRender(boolean doAnimation, boolean fromTop)
	{
		if(updateSetting() == false)
			return;

		if(render == null || render.selectedIndex < 0)
			return;

		isUserInput = false;
		isTouched = false;

		float startCol = 0.f;
		float startY = 0.f;

		int cIdx = 0;

		for(int i=0; i<50; ++i)
		{
			VideoData dat = render.videoBySortedIndex(i);

			scaleFrame(dat, -1.f);
			animation(dat, doAnimation);
		}

		// Start one row above the selected row so it stays in view.
		int selectedLine = (int)Math.floor((float)render.selectedIndex / (float)colCount);

		if(selectedLine > 0)
			startY = -thumbHeight * (float)(selectedLine - 1);

		cIdx = 0;

		for(int row=0; row<rowCount; ++row)
		{
			for(int col=0; col<colCount; ++col)
			{
				VideoData dat = render.videoBySortedIndex(cIdx);

				{
					float s = 1.f;
					transFrameGrid(dat, col, row, s, startCol, startY);
				}

				cIdx += 1;
			}

			// Stops after the row containing the last channel, though that row's inner loop runs
			// through every column.
			if(cIdx >= render.getChannelCount())
				break;
		}

		VideoData first = render.videoBySortedIndex(0);
		if(first != null)
			position = first.destPosY - (thumbHeight * 0.5f);

		if(render.listener != null)
			render.listener.onPageChanged(-1);
	}

	/**
	 * Inverse of the grid layout: undoes the scroll offset, then divides by cell size. Returns -1
	 * outside the grid or past the channel count.
	 */
	private int findIndexByPos(float x, float y)
	{
		if(render == null)
			return -1;

		float offset = thumbHeight * osdOffsetRate;
		float gridHeight = thumbHeight + offset;
		int screenIndex = -1;
		int col = 0;
		int row = 0;

		y = y - position + offset;

		col = (int)Math.floor(x / thumbWidth);
		row = (int)Math.floor(y / gridHeight);

		if(col >= 0 && col < colCount && row >= 0 && row < rowCount)
		{
			screenIndex = (row * colCount) + col;

			if(screenIndex < render.getChannelCount())
				return screenIndex;
		}

		return -1;
	}

	/**
	 * A non-negative index enters edit mode and records anchorIndex as the tile's starting slot,
	 * which drag uses as the fixed side of every swap; a negative index leaves edit mode and
	 * relays out the grid.
	 */
	private void updateEditMode(int newDragIndex, float startX, float startY)
	{
		if(render == null)
			return;

		isEditMode = newDragIndex > -1;
		dragIndex = newDragIndex;

		if(newDragIndex < 0)
			anchorIndex = -1;
		else
			anchorIndex = dragIndex;

		prevIndex = -1;
		int cIdx = 0;

		if(isEditMode)
		{
			for(int row=0; row<rowCount; ++row)
			{
				for(int col=0; col<colCount; ++col)
				{
					VideoData dat = render.videoBySortedIndex(cIdx);

					if(cIdx == dragIndex)
					{
						// The dragged tile floats above the grid, slightly enlarged.
						render.setFloatingChannel(dat);
						transFramePos(dat, startX, startY, 1.2f);
					}
					else
					{
						transFrameGrid(dat, col, row, 0.8f, 0.0f, position);
					}

					animation(dat, true);
					cIdx += 1;
				}
			}
		}
		else
		{
			constVelocity = 0.f;
			prepareRender(true, false);
			render.sortChanged();
		}
	}

	// Snaps the row nearest to the top edge into place after a user scroll ends.
	private void scrollFinished()
	{
		// Acts once per user scroll, and never while a finger is down.
		if(isUserInput == false)
			return;

		isUserInput = false;

		if(isTouched)
			return;

		if(colCount < 1)
			return;

		if(render == null)
			return;

		VideoData dat = null;
		int i = 0;
		int topIndex = 0;
		float minDist = screenHeight;
		float top = 0.f;
		float dist = 0.f;
		float offset = 0.f;
		float gridH = 0.f;

		// Samples the first tile of each row (step colCount) and keeps the row whose top is
		// closest to 0 in absolute value.
		while(i < 50)
		{
			dat = render.videoBySortedIndex(i);

			if(dat != null && dat.visibleWidth() >= 1.f && dat.visibleHeight() >= 1.f)
			{
				top = dat.top();

				if(top < 0.f)
					top = -top;

				if(minDist > top)
				{
					minDist = top;
					topIndex = i / colCount;
				}
			}

			i += colCount;
		}

		offset = thumbHeight * osdOffsetRate;
		gridH = thumbHeight + offset;

		// E.g. topIndex 2, gridH 220 and an offset of 17.5 give autoPos -422.5.
		offset = -(topIndex * gridH) + (thumbHeight * osdOffsetRate);
		isAutoScroll = true;
		autoPos = offset;
	}

	/**
	 * Fling and auto-scroll are exclusive; edge scroll and the drag follow, then the clamp, then
	 * each tile animates toward its destination.
	 */
	@Override public void updateFrame()
	{
		if(render == null)
			return;

		long curTime = System.currentTimeMillis();

		if(velocity != 0.f)
		{
			// E.g. velocity 30 with brakeRate 0.97 moves 29.1 this frame; brakeRate then drops to
			// 0.967.
			velocity *= brakeRate;
			position += velocity;

			for(int i=0; i<50; ++i)
			{
				VideoData dat = render.videoBySortedIndex(i);

				if(dat != null)
					dat.destPosY += velocity;
			}

			if(isTouched == false)
			{
				brakeRate -= DECELERATION;

				if(brakeRate < 0.f)
					brakeRate = 0.f;
			}

			// Under 1 px per frame counts as stopped, which triggers the snap once the finger is
			// up.
			if(-1.f < velocity && velocity < 1.f)
				velocity = 0.f;

			if(velocity == 0.f)
			{
				if(isTouched == false)
				{
					scrollFinished();
				}
			}
		}
		else if(isAutoScroll)
		{
			float dir = 0.f;

			dir = autoPos - position;

			// Clamps each step to plus or minus AUTO_SCROLL_SPEED.
			if(dir > AUTO_SCROLL_SPEED)
				dir = AUTO_SCROLL_SPEED;

			if(dir < -AUTO_SCROLL_SPEED)
				dir = -AUTO_SCROLL_SPEED;

			for(int i=0; i<50; ++i)
			{
				VideoData dat = render.videoBySortedIndex(i);

				if(dat != null)
					dat.destPosY += dir;
			}

			position += dir;

			// Stop once the remaining distance is within a single step.
			if(-(AUTO_SCROLL_SPEED) < dir && dir < (AUTO_SCROLL_SPEED))
				isAutoScroll = false;
		}

		if(dragIndex > -1)
		{
			VideoData dat = render.videoBySortedIndex(dragIndex);

			drag(dat, dragPosX, dragPosY);
		}

		if(constVelocity != 0.f)
		{
			for(int i=0; i<50; ++i)
			{
				VideoData dat = render.videoBySortedIndex(i);

				if(dat != null)
					dat.destPosY += constVelocity;
			}

			position += constVelocity;
		}

		checkTransformValidation();

		for(int i=0; i<50; ++i)
		{
			VideoData dat = render.videoBySortedIndex(i);

			if(dat != null)
				dat.updateAnimation(curTime, 0.f, 0.f, 1.f);
		}
	}

	// Keeps the scroll position within the grid boundary.
	private void checkTransformValidation()
	{
		if(render == null)
			return;

		float top = upperSpace;
		float bottom = lowerSpace;

		float yCorrect = 0.f;
		boolean doZeroVelocity = false;

		// bottom becomes the lowest allowed position, e.g. boundary 2000, screen 1920 and
		// lowerSpace 100 give -180; content that fits leaves it at 0.
		if(boundary + bottom > screenHeight)
			bottom = -boundary + screenHeight - lowerSpace;
		else
			bottom = 0.f;

		if(position > top)
		{
			yCorrect = top - position;
			velocity = 0.f;
			constVelocity = 0.f;
			doZeroVelocity = true;
		}

		// Checked after the top test, so this correction overrides when both apply.
		if(position < bottom)
		{
			yCorrect = bottom - position;
			velocity = 0.f;
			constVelocity = 0.f;
			doZeroVelocity = true;
		}

		if(yCorrect != 0.f)
		{
			for(int i=0; i<50; ++i)
			{
				VideoData dat = render.videoBySortedIndex(i);

				if(dat != null)
					dat.destPosY += yCorrect;
			}

			position += yCorrect;
		}

		// Hitting an edge ends any fling or edge scroll and asks for a snap.
		if(doZeroVelocity)
		{
			scrollFinished();
		}
	}

	@Override public void gestureTap(MotionEvent e)
	{
		if(isPreventTouch)
			return;

		if(render == null)
			return;

		VideoData dat = null;
		int newSelectedIndex = 0;

		// The fling stops even when high-res mode returns before selection.
		velocity = 0.f;

		if(render.isHighResMode())
			return;

		newSelectedIndex = findIndexByPos(e.getX(), e.getY());
		dat = render.videoBySortedIndex(newSelectedIndex);

		if(dat != null && dat.channel < render.getChannelCount())
		{
			render.selectedIndex = newSelectedIndex;
			render.requestRender();
		}
	}

	@Override public void gestureDoubleTap(MotionEvent e)
	{
		if(isPreventTouch)
			return;

		if(render == null)
			return;

		int tapIndex = findIndexByPos(e.getX(), e.getY());
		VideoData dat = render.videoBySortedIndex(tapIndex);

		if(dat != null && dat.channel < render.getChannelCount())
			render.doubleClicked(e, dat);
	}

	@Override public void gestureLongPressStart(float x, float y)
	{
		if(isPreventTouch)
			return;

		if(render == null)
			return;

		int idx = -1;

		dragPosX = x;
		dragPosY = y;

		idx = findIndexByPos(x, y);

		if(idx > -1)
		{
			render.selectedIndex = idx;
			updateEditMode(idx, x, y);
		}
	}

	@Override public void gestureLongPress(MotionEvent e, boolean dragBegin)
	{
		if(isPreventTouch)
			return;

		dragPosX = e.getX();
		dragPosY = e.getY();

		// When dragBegin is true, edit mode ends through updateEditMode(-1, ...).
		if(dragBegin)
			updateEditMode(-1, 0.f, 0.f);
	}

	@Override public void gesturePan(MotionEvent e)
	{
		if(isPreventTouch)
			return;

		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			flingVelocityX = 0.f;
			flingVelocityY = 0.f;

			isTouched = true;
			isUserInput = true;

			brakeRate = 1.f;
		}

		// Once set, isDualTouched routes every event to pinchScale until it sees up, cancel or
		// outside.
		if(e.getPointerCount() > 1)
		{
			isDualTouched = true;
			velocity = 0.f;
		}

		if(isDualTouched)
		{
			pinchScale(e);
			return;
		}

		panScroll(e);

		// Cleared after panScroll so panScroll still sees isTouched on the lifting event.
		if(e.getAction() == MotionEvent.ACTION_CANCEL
				|| e.getAction() == MotionEvent.ACTION_OUTSIDE
				|| e.getAction() == MotionEvent.ACTION_UP)
		{
			isTouched = false;
		}
	}

	private void drag(VideoData dat, float x, float y)
	{
		if(dat == null)
			return;

		if(render == null)
			return;

		int col = 0;
		int row = 0;

		int cIdx = 0;

		dat.destPosX = x;
		dat.destPosY = y;

		// Dragging into the top or bottom 20% of the screen scrolls the grid.
		float upLimit = screenHeight * 0.2f;
		float downLimit = screenHeight * 0.8f;

		// Edge scrolling uses EDGE_SCROLL_VELOCITY downward near the top and its negation near the
		// bottom.
		if(y < upLimit)
			constVelocity = EDGE_SCROLL_VELOCITY;
		else if(y > downLimit)
			constVelocity = -EDGE_SCROLL_VELOCITY;
		else
			constVelocity = 0.f;

		cIdx = findIndexByPos(x, y);

		// No swap when the finger is off the grid, over the current slot, or beyond index 49.
		if(cIdx < 0 || cIdx == dragIndex || cIdx >= 50)
			return;

		// Undo the previous temporary swap before swapping with the new target.
		if(prevIndex > -1)
		{
			render.swapSortIndex(anchorIndex, prevIndex);
			prevIndex = -1;
		}

		// E.g. anchor 2 dragged to 5 swaps (2,5); moving on to 6 first swaps (2,5) again, then
		// (2,6).
		render.swapSortIndex(anchorIndex, cIdx);
		render.selectedIndex = cIdx;

		dragIndex = cIdx;

		// Returning to the anchor leaves prevIndex at -1, so there is nothing to undo.
		if(anchorIndex != dragIndex)
			prevIndex = dragIndex;

		cIdx = 0;

		// Every tile except the dragged one is relaid at scale 0.8, offset by position.
		for(row=0; row<rowCount; ++row)
		{
			for(col=0; col<colCount; ++col)
			{
				if(cIdx >= 50)
					break;

				if(cIdx == dragIndex)
				{
					cIdx += 1;
					continue;
				}

				dat = render.videoBySortedIndex(cIdx);
				transFrameGrid(dat, col, row, 0.8f, 0.0f, position);
				animation(dat, true);

				cIdx += 1;
			}
		}
	}

	// Pinching in adds a column, pinching out removes one.
	private void pinchColumnChange(float scale)
	{
		if(render == null)
			return;

		int maxCol = 0;

		// Column cap from channel count: up to 4 gives 1, 5 to 9 gives 2, 10 to 16 gives 3, more
		// gives 4.
		maxCol = render.getChannelCount();

		if(maxCol <= 16)
		{
			if(maxCol > 9)
				maxCol = 3;
			else if(maxCol > 4)
				maxCol = 2;
			else
				maxCol = 1;
		}
		else
		{
			maxCol = 4;
		}

		// Uses the whole gesture's ratio, e.g. fingers closing from 400 to 260 px give 0.65 and
		// add one column; each pinch changes at most one column.
		if(scale < 0.7f)
		{
			if(colCount < maxCol)
			{
				colCount += 1;
				render.columnCountChanged(colCount);
				prepareRender(true, true);
			}
		}
		else if(scale > 1.4f)
		{
			if(colCount > 1)
			{
				colCount -= 1;
				render.columnCountChanged(colCount);
				prepareRender(true, true);
			}
		}
	}

	private void pinchScale(MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_CANCEL
				|| e.getAction() == MotionEvent.ACTION_OUTSIDE
				|| e.getAction() == MotionEvent.ACTION_UP)
		{
			isDualTouched = false;
			isTouched = false;

			pinchColumnChange(zoomDiffer);

			zoomLength = 0.f;
			zoomDiffer = 1.f;
		}
		else
		{
			// With one pointer left, the next two-finger event starts a fresh ratio while
			// zoomDiffer keeps its product.
			if(e.getPointerCount() < 2)
			{
				zoomLength = 0.f;
			}
			else
			{
				float x0 = e.getX(0);
				float y0 = e.getY(0);
				float x1 = e.getX(1);
				float y1 = e.getY(1);
				float dx = x0 - x1;
				float dy = y0 - y1;
				// The 0.1 factor cancels in the ratio below.
				float len = (float)Math.sqrt(dx * dx + dy * dy) * 0.1f;

				// The first two-finger event only records a length.
				if(zoomLength != 0.f)
					zoomDiffer *= (len / zoomLength);

				zoomLength = len;
			}
		}
	}

	private void panScroll(MotionEvent e)
	{
		float x = e.getX();
		float y = e.getY();
		float diffX = 0.f;
		float diffY = 0.f;

		// Any pan cancels a pending snap.
		isAutoScroll = false;

		switch(e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				prevTouchX = x;
				prevTouchY = y;
				velocity = 0.f;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:

				// A lift with no velocity snaps at once; otherwise updateFrame snaps when the
				// fling decays.
				if(isTouched && velocity == 0.f)
				{
					isTouched = false;
					scrollFinished();
				}

				isTouched = false;
				return;
		}

		diffX = x - prevTouchX;
		diffY = y - prevTouchY;

		// Smoothed, not applied here; updateFrame moves the grid. E.g. diffY 10 from rest gives
		// 6.6, then another 10 gives 8.778.
		velocity = (velocity + (diffY + diffY)) * 0.33f;
		flingVelocityX = (flingVelocityX + (diffX + diffX)) * 0.33f;
		flingVelocityY = (flingVelocityY + (diffY + diffY)) * 0.33f;

		prevTouchX = x;
		prevTouchY = y;
	}
}

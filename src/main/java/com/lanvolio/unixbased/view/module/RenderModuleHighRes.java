/*
 * Shows the selected video as one 16:9 frame that can be panned with inertia and pinch-zoomed
 * between 1x and 6x. prepareRender sizes the frame through updateSetting and takes the selected
 * video as the anchor; until then anchor is null and updateFrame, setScaleRate and the edge clamp
 * do nothing. Pan events set velocityX/Y and pinches change scale and the anchor center;
 * updateFrame consumes that shared state each frame, clamps the anchor to the screen and advances
 * every video's animation. A finished horizontal swipe at a frame edge goes to the listener as a
 * fling, and a strong pinch-in from 1x requests low-res mode.
 */
package com.lanvolio.unixbased.view.module;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.view.data.VideoData;

/**
 * This class is the single screen mode.
 */
public class RenderModuleHighRes extends RenderModule {

  /**
   * Bounds applied in setScaleRate, so scale stays within 1x to 6x.
   */
  private static final float MIN_SCALE_RATE = 1.0f;
  private static final float MAX_SCALE_RATE = 6.0f;

  /**
   * Lower clamp of the per-event pinch ratio; the upper clamp is 2.0.
   */
  private static final float ZOOM_THRESHOLD = 0.1f;
  /**
   * Dead zone in smoothed pixels per event before a pan direction is locked or velocity is let
   * through.
   */
  private static final float ADJUST_THRESHOLD = 10.0f;

  /**
   * Subtracted from brakeRate once per frame after release, so after 100 frames velocity is
   * multiplied by about 0.7 per frame.
   */
  private static final float DECELERATION = 0.003f; // deceleration of inertia

  private static final int ADJUST_NONE = 0;
  private static final int ADJUST_HORIZONTAL = 1;
  private static final int ADJUST_VERTICAL = 2;
  private static final int ADJUST_FREE_ROAM = 3;

  // for drawing
  private float flingVelocityX = 0.0f;
  /**
   * Fling velocities smooth like velocityX/Y but are reset only on ACTION_DOWN, so edge clamps and
   * the dead zone never zero them; they measure the whole gesture for direction locking and fling
   * detection.
   */
  private float flingVelocityY = 0.0f;
  /**
   * Pixels the anchor moves per frame in updateFrame; the pan handlers only set these and never
   * move the anchor directly.
   */
  private float velocityX = 0.0f;
  private float velocityY = 0.0f;

  // scale rate of frame that should be multiplied to thumbWidth or thumbHeight.
  private float scale = 1.0f;

  // for scale
  private float zoomLength = 0.0f;
  /**
   * zoomLength is a tenth of the previous finger distance, 0 meaning no baseline yet; zoomDiffer
   * is the product of all per-event ratios of the current pinch.
   */
  private float zoomDiffer = 1.0f;

  // touch event
  private float prevTouchX = 0.0f;
  private float prevTouchY = 0.0f;

  /**
   * Held at 1 while a finger is down, so velocity only decays after release.
   */
  private float brakeRate = 1.0f;

  /**
   * Vertical margins left around the frame, split one third above and two thirds below.
   */
  private float upperSpace = 0.0f;
  private float lowerSpace = 0.0f;

  private int adjustDirection = ADJUST_NONE;

  /**
   * Latched by any multi-pointer event and cleared only when the pinch ends, so lifting one finger
   * does not turn the pinch into a pan.
   */
  private boolean isDualTouched = false;
  private boolean isScrolled = false;
  private boolean isTouched = false;
  /**
   * Set at the first two-pointer event of a pinch, when scale is exactly 1.
   */
  private boolean isZoomFromMinScale = false;

  private VideoData anchor = null;

  /**
   * Keeps frames coming while inertia is still moving the anchor.
   */
  @Override
  public boolean isAnimated() {
    // inertia..
    if (velocityX != 0.0f || velocityY != 0.0f) {
      return true;
    }
    return super.isAnimated();
  }

  @Override
  public boolean updateSetting() {
    if (screenWidth < 1.0f || screenHeight < 1.0f) {
      if (DebugUtils.isDebugMode) {
        Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
      }
      return false;
    }

    // Width is reduced by the OSD share while the height below is enlarged by it. Example,
    // portrait 1080x1920 with no OSD: widthThumb is 3413, wider than the screen, so it becomes
    // 1080 and heightThumbOsd 607.5.
    float holdinRenderWidth = 1.0f * (1.0f - osdOffsetRate);
    // forced 16:9
    float widthThumb = screenHeight * (16.0f / 9.0f) * holdinRenderWidth;
    float heightThumb = (screenWidth * (9.0f / 16.0f));
    float heightThumbOsd = heightThumb + (heightThumb * osdOffsetRate);

    // scale type only applies in landscape
    int scaleType = (screenWidth > screenHeight && render != null) ? render.scaleType() : -1;
    // Case 1 fills the width, case 2 the height, case 3 both; in portrait or without render the
    // default fit is used.
    switch (scaleType) {
      case 1:
        widthThumb = screenWidth;
        break;
      case 2:
        heightThumbOsd = screenHeight;
        break;
      case 3:
        widthThumb = screenWidth;
        heightThumbOsd = screenHeight;
        break;
      default:
        // Fit by the limiting side: landscape 1920x1080 gives widthThumb 1920, not wider, so the
        // height fills 1080.
        if (widthThumb > screenWidth) { // auto scaling with provided screen size.
          widthThumb = screenWidth;
        } else {
          heightThumbOsd = screenHeight;
        }
        break;
    }

    thumbWidth = widthThumb;
    // Removes the OSD share again so thumbHeight excludes it.
    thumbHeight = heightThumbOsd / (1.0f + osdOffsetRate); // screen top offset

    // vertical view padding
    upperSpace = (((float) screenHeight) - heightThumbOsd) * 0.33f; // 1/3 from up screen.
    lowerSpace = ((float) screenHeight - heightThumbOsd) - upperSpace;

    return true;
  }

  @Override
  public void prepareRender(boolean isAnimated, boolean isTransitionScreen) {
    if (updateSetting() == false) {
      return;
    }

    if (render == null) return;

    if (isTransitionScreen) {
      scale = 1.0f;
    }

    // Up to 50 sorted slots are rescaled and animated; the anchor is then positioned on the grid.
    for (int channel = 0; channel < 50; channel++) {
      VideoData data = render.videoBySortedIndex(channel);
      scaleFrame(data, -1.0f);
      animation(data, isAnimated);
    }

    // the selected video is the anchor of scrolling and zooming
    anchor = render.videoBySortedIndex(render.selectedIndex);
    if (anchor == null) {
      return;
    }

    transFrameGrid(anchor, 0, 0, 1.0f, 0.0f, upperSpace);
  }

  @Override
  public void updateFrame() {
    if (anchor == null) return;
    if (render == null) return;

    long current = System.currentTimeMillis();

    // process inertia
    if (velocityX != 0.0f || velocityY != 0.0f) {
      // Velocity is decayed before it is applied, and brakeRate only shrinks after that.
      velocityX *= brakeRate;
      velocityY *= brakeRate;

      anchor.destPosX += velocityX;
      anchor.destPosY += velocityY;

      if (isTouched == false) { // braking
        brakeRate -= DECELERATION;
        if (brakeRate < 0.0f) brakeRate = 0.0f;
      }

      // Sub-pixel speeds are snapped to zero so inertia ends and isAnimated can return false.
      if (-1.0f < velocityX && velocityX < 1.0f) velocityX = 0.0f;
      if (-1.0f < velocityY && velocityY < 1.0f) velocityY = 0.0f;
    }

    // recalculate destination size
    anchor.destWidth = thumbWidth * scale;
    anchor.destHeight = thumbHeight * scale;

    // consider the edge of screen
    checkTransformValidation();

    // translation...
    for (int channel = 0; channel < 50; channel++) {
      VideoData data = render.videoBySortedIndex(channel);
      if (data == null) continue;

      // update position and size for animation
      data.updateAnimation(current, 0.0f, 0.0f, 1.0f);
    }
  }

  private void checkTransformValidation() {
    if (anchor == null) return;

    // destPosX/Y are the anchor's center, so its edges are taken as center minus half the size.
    float currentWidth = thumbWidth * scale;
    float currentHeight = thumbHeight * scale;

    float screenOffset = currentHeight * osdOffsetRate;
    float screenTop = upperSpace + screenOffset;

    float screenLeft = 0.0f;
    float screenRight = ((float) screenWidth) - currentWidth;

    float screenBottom = ((float) screenHeight) - currentHeight - screenOffset - lowerSpace;

    float thumbLeft = anchor.destPosX - (currentWidth * 0.5f);
    float thumbTop = anchor.destPosY - (currentHeight * 0.5f);

    // When the frame is narrower than the screen, left and right limits collapse to one value,
    // centering it; when zoomed, screenRight is negative and thumbLeft is held between it and 0.
    // Example: width 1920 at scale 2 keeps thumbLeft within -1920..0.
    if (screenRight > 0) {
      screenLeft = screenRight * 0.5f;
      screenRight = screenLeft;
    }

    // check left
    if (thumbLeft > screenLeft) {
      anchor.destPosX += screenLeft - thumbLeft;
      velocityX = 0.0f;
    }

    // check right
    if (thumbLeft < screenRight && thumbLeft < screenLeft) {
      anchor.destPosX += screenRight - thumbLeft;
      velocityX = 0.0f;
    }

    // check upper
    if (thumbTop > screenTop) {
      anchor.destPosY += screenTop - thumbTop;
      velocityY = 0.0f;
    }

    // check bottom
    if (thumbTop < screenTop && thumbTop < screenBottom) {
      anchor.destPosY += screenBottom - thumbTop;
      velocityY = 0.0f;
    }

    // Set only while both axes still move after clamping; a set flag suppresses the fling check in
    // gesturePan.
    if (velocityX != 0.0f && velocityY != 0.0f) {
      isScrolled = true;
    }
  }

  @Override
  public void gestureTap(MotionEvent event) {
    if (isPreventTouch) return;

    // stop inertia scrolling
    velocityX = 0.0f;
    velocityY = 0.0f;
  }

  @Override
  public void gestureDoubleTap(MotionEvent event) {
    if (isPreventTouch) return;
    if (render == null) return;

    int selected = render.selectedIndex;
    VideoData data = render.videoBySortedIndex(selected);
    if (data == null) return;
    // Double taps on a selected slot whose channel is not below the channel count are not
    // forwarded.
    if (data.channel >= render.getChannelCount()) return;

    // request double tap event!
    render.doubleClicked(event, data);
  }

  @Override
  public void gestureLongPressStart(float x, float y) {
    if (isPreventTouch) return;
    if (render == null) return;

    dragPosX = x;
    dragPosY = y;
    // A long press with a selection leaves edit mode and clears dragIndex instead of starting a
    // drag.
    if (render.selectedIndex > -1) {
      isEditMode = false;
      dragIndex = -1;
    }
  }

  @Override
  public void gestureLongPress(MotionEvent event, boolean isCanceled) {
    if (isPreventTouch) return;

    dragPosX = event.getX();
    dragPosY = event.getY();

    if (isCanceled) {
      isEditMode = false;
      dragIndex = -1;
    }
  }

  @Override
  public void gesturePan(MotionEvent event) {
    if (isPreventTouch) return;
    if (render == null) return;

    // Continues only when a single-finger gesture has just ended.
    if (processPanGesture(event) == false) {
      return;
    }

    // Requires more than 30 of smoothed horizontal speed, at least twice the vertical speed;
    // rightward with anchor.left() above -1 reports false, leftward with anchor.right() below
    // screenWidth + 1 reports true.
    if (Math.abs(flingVelocityX) > 30.0f && Math.abs(flingVelocityX) > Math.abs(flingVelocityY) * 2.0f && render.listener != null && isScrolled == false) { // filter flinging
      if (flingVelocityX > 0.0f && isLeftSide()) {
        render.listener.onFling(false);
      } else if (flingVelocityX < 0.0f && isRightSide()) {
        render.listener.onFling(true);
      }
    }
  }

  private boolean processPanGesture(MotionEvent event) {
    // Each new gesture starts with fresh fling state and full braking rate.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      flingVelocityX = 0.0f;
      flingVelocityY = 0.0f;
      isScrolled = false;
      isTouched = true;
      brakeRate = 1.0f;
    }

    // Inertia stops as soon as a second finger arrives.
    if (event.getPointerCount() > 1) {
      isDualTouched = true;
      velocityX = 0.0f;
      velocityY = 0.0f;
    }

    if (isDualTouched) {
      pinchScale(event);
    } else {
      panScroll(event);
      int action = event.getAction();
      // Ending a pinch returns false here, so a pinch can never trigger a fling.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP) {
        isTouched = false;
        return true;
      }
    }

    return false;
  }

  private void pinchScale(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
      isDualTouched = false;
      isTouched = false;

      pinchColumnChange(zoomDiffer);

      zoomLength = 0.0f;
      zoomDiffer = 1.0f;
      return;
    }

    // Dropping the baseline makes the next two-pointer event an initial case rather than a jump in
    // scale.
    if (event.getPointerCount() < 2) {
      zoomLength = 0.0f;
      return;
    }

    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);

    float diffX = x1 - x2;
    float diffY = y1 - y2;

    float length = (float) Math.sqrt(diffX * diffX + diffY * diffY);
    float scaled = length * 0.1f;

    float scaleRate = 1.0f;
    if (zoomLength != 0.0f) { // normal case
      float pX = x2 + (diffX * 0.5f);
      float pY = y2 + (diffY * 0.5f);

      // Example: fingers 200 then 300 pixels apart give 20 then 30, a ratio of 1.5, taking scale 1
      // to 1.5.
      scaleRate = scaled / zoomLength;
      if (scaleRate > 2.0f) scaleRate = 2.0f;
      else if (scaleRate < ZOOM_THRESHOLD) scaleRate = ZOOM_THRESHOLD;

      zoomDiffer *= scaleRate;

      setScaleRate(pX, pY, scaleRate * scale);
    } else { // initial case
      // The first two-pointer event only records the baseline and does not change scale.
      isZoomFromMinScale = (scale == 1.0f);
    }

    zoomLength = scaled;
  }

  private void setScaleRate(float pX, float pY, float rate) {
    if (anchor == null) return;
    if (rate < MIN_SCALE_RATE) rate = MIN_SCALE_RATE;
    else if (rate > MAX_SCALE_RATE) rate = MAX_SCALE_RATE;

    float diffX = anchor.destPosX - pX;
    float diffY = anchor.destPosY - pY;
    // Scales the anchor center about the pinch midpoint so the point under the fingers stays put.
    // Example: center 960, midpoint 1160, scale 1 to 2 puts the center at 760. scale is never
    // below 1 here.
    float scr = rate / scale;
    anchor.destPosX = (diffX * scr) + pX;
    anchor.destPosY = (diffY * scr) + pY;

    scale = rate;
  }

  private void panScroll(MotionEvent event) {
    float touchX = event.getX();
    float touchY = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        adjustDirection = ADJUST_NONE;
        prevTouchX = touchX;
        prevTouchY = touchY;

        velocityX = 0.0f;
        velocityY = 0.0f;
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
      // Release keeps the last velocity untouched, which becomes the inertia.
      case MotionEvent.ACTION_UP:
        isTouched = false;
        return;
    }

    // perform dragging!
    float weightDiv = 0.33f;

    // On ACTION_DOWN prev equals the touch point, so the difference is zero.
    float diffX = (touchX - prevTouchX) * 2.0f;
    float diffY = (touchY - prevTouchY) * 2.0f;

    // Exponential smoothing: repeated 10-pixel moves give 6.6, then 8.78, approaching about 9.85
    // per frame.
    velocityX = (velocityX + (diffX)) * weightDiv;
    velocityY = (velocityY + (diffY)) * weightDiv;

    flingVelocityX = (flingVelocityX + (diffX)) * weightDiv;
    flingVelocityY = (flingVelocityY + (diffY)) * weightDiv;

    checkScrollAdjustment();

    // update current touch position for deciding differences
    prevTouchX = touchX;
    prevTouchY = touchY;
  }

  private void checkScrollAdjustment() {
    float tx = flingVelocityX < 0.0f ? -flingVelocityX : flingVelocityX;
    float ty = flingVelocityY < 0.0f ? -flingVelocityY : flingVelocityY;

    if (adjustDirection == ADJUST_NONE) {
      // Below the dead zone on both axes nothing moves and no direction is chosen.
      if (tx < ADJUST_THRESHOLD && ty < ADJUST_THRESHOLD) {
        velocityX = 0.0f;
        velocityY = 0.0f;
        return;
      }
      // Example: 15 horizontal against 5 vertical locks horizontal; 15 against 10 becomes free
      // roam.
      if (tx > ty * 2.0f) {
        // decide left and right
        adjustDirection = ADJUST_HORIZONTAL;
      } else if (ty > tx * 2.0f) {
        // decide up and down
        adjustDirection = ADJUST_VERTICAL;
      } else {
        // no rules..
        adjustDirection = ADJUST_FREE_ROAM;
      }
    }

    // do some adjustments
    if (adjustDirection == ADJUST_HORIZONTAL) { // decided left and right
      if (tx < ADJUST_THRESHOLD && ty < ADJUST_THRESHOLD) {
        velocityY = 0.0f;
      } else if (ty > tx * 2.0f) {
        adjustDirection = ADJUST_FREE_ROAM;
      } else {
        velocityY = 0.0f;
      }
    } else if (adjustDirection == ADJUST_VERTICAL) { // decided up and down
      if (tx < ADJUST_THRESHOLD && ty < ADJUST_THRESHOLD) {
        velocityX = 0.0f;
      } else if (tx > ty * 2.0f) {
        adjustDirection = ADJUST_FREE_ROAM;
      } else {
        velocityX = 0.0f;
      }
    }
  }

  private boolean isLeftSide() {
    return anchor != null && anchor.left() > -1.0f;
  }

  private boolean isRightSide() {
    return anchor != null && anchor.right() < screenWidth + 1.0f;
  }

  private void pinchColumnChange(float diff) {
    if (render == null) return;

    // Example: a pinch starting at 1x whose ratios multiply to 0.6 requests low res; one starting
    // zoomed never does.
    if (isZoomFromMinScale && diff < 0.7f) {
      render.requestLowRes();
    }
  }
}

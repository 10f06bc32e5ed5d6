/*
 * Draws pan-tilt-zoom feedback arrows over a video area and an on-screen joystick, both driven by
 * touch state. Callers pass touch events to updatePosition and turn drag offsets into a direction
 * code with updateMoveDirection or updateZoomInOut. The shared ptzDirection field is then read by
 * draw on each frame. prepare must run before draw, because it builds the arrow, board and handle
 * bitmaps and the BufferData that every render call uses. Nothing is drawn until setRenderView
 * supplies a RenderView.
 */
package com.lanvolio.unixbased.view.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.math.Vec2f;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.data.BufferData;
import com.lanvolio.unixbased.view.data.VideoData;

public class RenderPTZController {

  private static final int ARROW_MOVE_LENGTH = (int) CommonUtils.dp(32.f);
  private static final int ARROW_MOVE_SPEED = (int) CommonUtils.dp(1.f);

  /**
   * Pan-tilt codes are bit flags (up 1, down 2, left 4, right 8), and each diagonal is an OR of
   * two of them, e.g. UP_LEFT = 1|4 = 5; the zoom codes 16 and 32 use separate bits.
   */
  public static final int PTZ_STOP = 0;
  public static final int PTZ_UP = 1;
  public static final int PTZ_DOWN = 2;
  public static final int PTZ_LEFT = 4;
  public static final int PTZ_RIGHT = 8;
  public static final int PTZ_UP_LEFT = 5;
  public static final int PTZ_DOWN_LEFT = 6;
  public static final int PTZ_UP_RIGHT = 9;
  public static final int PTZ_DOWN_RIGHT = 10;
  public static final int PTZ_ZOOM_IN = 16;
  public static final int PTZ_ZOOM_OUT = 32;

  /**
   * Dead zone in pixels that a drag offset must exceed before it counts as a direction;
   * drawController also sizes the joystick from it.
   */
  public static final int PTZ_THRESHOLD = (int) CommonUtils.dp(30.f);

  private Bitmap arrow_up;
  private Bitmap arrow_down;
  private Bitmap arrow_left;
  private Bitmap arrow_right;
  private Bitmap arrow_ul;
  private Bitmap arrow_dl;
  private Bitmap arrow_ur;
  private Bitmap arrow_dr;
  private Bitmap arrow_pt;
  private Bitmap arrow_handle;
  private BufferData fb;
  private final float imageSize = (int) CommonUtils.dp(32.f); // 32dp
  /**
   * Animation offset between -ARROW_MOVE_LENGTH and 0, multiplied onto the arrow's direction
   * vector in drawArrow.
   */
  private float arrowMoveLength = 0;

  /**
   * touchInit holds where a single-finger touch began and touchPrev holds the latest position;
   * their difference places the joystick handle.
   */
  private float touchInitX = 0;
  private float touchInitY = 0;
  private float touchPrevX = 0;
  private float touchPrevY = 0;

  public int ptzDirection = 0;
  private boolean isTouched = false;

  private RenderView render = null;

  public void setRenderView(RenderView render) {
    this.render = render;
  }

  public void prepare(Context context) {
    Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_arrow);
    // Each copy is 128x128 and is rotated about 64,64, its centre, so arrow_up is the source
    // unrotated and the others are clockwise turns of it (right 90, down-right 135 and so on).
    arrow_up = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_down = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_left = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_right = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_ul = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_dl = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_ur = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    arrow_dr = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

    // arrow_up
    arrow_up.eraseColor(Color.TRANSPARENT);
    Canvas c = new Canvas(arrow_up);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow down
    arrow_down.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_down);
    c.rotate(180.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow left
    arrow_left.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_left);
    c.rotate(270.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow right
    arrow_right.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_right);
    c.rotate(90.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow up-left
    arrow_ul.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_ul);
    c.rotate(315.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow up-right
    arrow_ur.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_ur);
    c.rotate(45.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow down-right
    arrow_dr.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_dr);
    c.rotate(135.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // arrow down-left
    arrow_dl.eraseColor(Color.TRANSPARENT);
    c = new Canvas(arrow_dl);
    c.rotate(225.f, 64.f, 64.f);
    c.drawBitmap(arrow, 0, 0, null);

    // PTZ controller
    arrow_pt = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle_bg);
    arrow_handle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle);

    // This single buffer is passed to every drawBitmap call in this class.
    fb = new BufferData();
    fb.updateUv();
  }

  /**
   * Scratch vectors shared across calls; drawArrow scales dirVec in place, so every drawArrow must
   * follow a fresh setArrowPosDir.
   */
  private final Vec2f arrow = new Vec2f();
  private final Vec2f dirVec = new Vec2f();

  public void draw(VideoData vd, float divideSize, float height, boolean showScene) {
    if (vd == null) {
      return;
    }

    // For zoom out the offset falls from 0 toward -32dp and wraps to 0; otherwise it rises from
    // -32dp toward 0 and wraps back to -32dp, moving one dp per frame.
    if (ptzDirection == PTZ_ZOOM_OUT) {
      arrowMoveLength -= ARROW_MOVE_SPEED;
      if (arrowMoveLength < -ARROW_MOVE_LENGTH) {
        arrowMoveLength = 0;
      }
    } else {
      arrowMoveLength += ARROW_MOVE_SPEED;
      if (arrowMoveLength > 0) {
        arrowMoveLength = -ARROW_MOVE_LENGTH;
      }
    }

    // Any other code, including STOP, goes to drawPanTiltArrow, which draws nothing when no bitmap
    // matches.
    if (ptzDirection == PTZ_ZOOM_IN || ptzDirection == PTZ_ZOOM_OUT) {
      drawZoomArrow(vd);
    } else {
      drawPanTiltArrow(vd);
    }

    // The joystick is drawn only when divideSize is less than height.
    if(divideSize < height) {
      drawController(vd, divideSize, height, showScene);
    }
  }

  public void reset() {
    ptzDirection = PTZ_STOP;
    isTouched = false;
  }

  /**
   * Horizontal and vertical flags are chosen independently and ORed; e.g. with a 30px threshold,
   * dx=-50 and dy=40 give LEFT|DOWN = 6 = PTZ_DOWN_LEFT, and both inside the dead zone give STOP.
   */
  public int updateMoveDirection(float dx, float dy) {
    int d = 0;
    if (dx < -PTZ_THRESHOLD) {
      d |= PTZ_LEFT;
    } else if (PTZ_THRESHOLD < dx) {
      d |= PTZ_RIGHT;
    }
    if (dy < -PTZ_THRESHOLD) {
      d |= PTZ_UP;
    } else if (PTZ_THRESHOLD < dy) {
      d |= PTZ_DOWN;
    }
    ptzDirection = d;
    return d;
  }

  /**
   * Overwrites ptzDirection, so a zoom result replaces any pan-tilt code; dy above the threshold
   * zooms in, below its negative zooms out.
   */
  public int updateZoomInOut(float dy) {
    if (PTZ_THRESHOLD < dy) {
      ptzDirection = PTZ_ZOOM_IN;
    } else {
      if(dy < -PTZ_THRESHOLD) {
        ptzDirection = PTZ_ZOOM_OUT;
      } else {
        ptzDirection = PTZ_STOP;
      }
    }
    return ptzDirection;
  }

  public void updatePosition(MotionEvent event) {
    // The position is stored for every action, moves included, so the handle follows the finger.
    touchPrevX = event.getX();
    touchPrevY = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
      case MotionEvent.ACTION_POINTER_UP:
        // Lifting any pointer, or a cancel, stops motion and returns the handle to the centre.
        isTouched = false;
        ptzDirection = PTZ_STOP;
        break;
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        // Only a touch with fewer than two pointers sets the start point and touched state.
        if (event.getPointerCount() < 2) {
          touchInitX = event.getX();
          touchInitY = event.getY();
          isTouched = true;
        }
        break;
    }
  }

  /**
   * Sets the top-left corner of the arrow image inside the video rect and a screen-space direction
   * with y pointing down; diagonals are inset 15% of the width and 10% of the height, and an
   * unmatched code leaves both vectors unchanged.
   */
  private void setArrowPosDir(VideoData vd, int direction) {
    switch (direction) {
      case PTZ_UP_LEFT:
        arrow.x = vd.left() + (vd.visibleWidth() * 0.15f);
        arrow.y = vd.top() + (vd.visibleHeight() * 0.1f);
        dirVec.x = -1;
        dirVec.y = -1;
        // Normalising gives a diagonal a step as long as a straight one, about (-0.707, -0.707).
        dirVec.normalize();
        break;
      case PTZ_UP:
        arrow.x = (vd.visibleWidth() - imageSize) * 0.5f;
        arrow.y = vd.top();
        dirVec.x = 0;
        dirVec.y = -1;
        break;
      case PTZ_UP_RIGHT:
        arrow.x = vd.right() - imageSize - (vd.visibleWidth() * 0.15f);
        arrow.y = vd.top() + (vd.visibleHeight() * 0.1f);
        dirVec.x = 1;
        dirVec.y = -1;
        dirVec.normalize();
        break;
      case PTZ_LEFT:
        arrow.x = vd.left();
        arrow.y = vd.top() + ((vd.visibleHeight() - imageSize) * 0.5f);
        dirVec.x = -1;
        dirVec.y = 0;
        break;
      case PTZ_RIGHT:
        arrow.x = vd.right() - imageSize;
        arrow.y = vd.top() + ((vd.visibleHeight() - imageSize) * 0.5f);
        dirVec.x = 1;
        dirVec.y = 0;
        break;
      case PTZ_DOWN_LEFT:
        arrow.x = vd.left() + (vd.visibleWidth() * 0.15f);
        arrow.y = vd.bottom() - imageSize - (vd.visibleHeight() * 0.1f);
        dirVec.x = -1;
        dirVec.y = 1;
        dirVec.normalize();
        break;
      case PTZ_DOWN:
        arrow.x = (vd.visibleWidth() - imageSize) * 0.5f;
        arrow.y = vd.bottom() - imageSize;
        dirVec.x = 0;
        dirVec.y = 1;
        break;
      case PTZ_DOWN_RIGHT:
        arrow.x = vd.right() - imageSize - (vd.visibleWidth() * 0.15f);
        arrow.y = vd.bottom() - imageSize - (vd.visibleHeight() * 0.1f);
        dirVec.x = 1;
        dirVec.y = 1;
        dirVec.normalize();
        break;
    }
  }

  private void drawPanTiltArrow(VideoData vd) {
    setArrowPosDir(vd, ptzDirection);

    Bitmap bmp = null;
    switch (ptzDirection) {
      case PTZ_STOP      : bmp = null; break;
      case PTZ_UP_LEFT   : bmp = arrow_ul; break;
      case PTZ_UP        : bmp = arrow_up; break;
      case PTZ_UP_RIGHT  : bmp = arrow_ur; break;
      case PTZ_LEFT      : bmp = arrow_left; break;
      case PTZ_RIGHT     : bmp = arrow_right; break;
      case PTZ_DOWN_LEFT : bmp = arrow_dl; break;
      case PTZ_DOWN      : bmp = arrow_down; break;
      case PTZ_DOWN_RIGHT: bmp = arrow_dr; break;
    }
    drawArrow(bmp);
  }

  /**
   * For zoom in each corner shows an outward arrow; for zoom out each corner shows the opposite,
   * inward arrow while dirVec still points outward, so the negative offset slides it toward the
   * centre.
   */
  private void drawZoomArrow(VideoData vd) {
    if (ptzDirection == PTZ_ZOOM_IN) {
      setArrowPosDir(vd, PTZ_UP_LEFT);
      drawArrow(arrow_ul);

      setArrowPosDir(vd, PTZ_UP_RIGHT);
      drawArrow(arrow_ur);

      setArrowPosDir(vd, PTZ_DOWN_LEFT);
      drawArrow(arrow_dl);

      setArrowPosDir(vd, PTZ_DOWN_RIGHT);
      drawArrow(arrow_dr);
    } else {
      setArrowPosDir(vd, PTZ_UP_LEFT);
      drawArrow(arrow_dr);

      setArrowPosDir(vd, PTZ_UP_RIGHT);
      drawArrow(arrow_dl);

      setArrowPosDir(vd, PTZ_DOWN_LEFT);
      drawArrow(arrow_ur);

      setArrowPosDir(vd, PTZ_DOWN_RIGHT);
      drawArrow(arrow_ul);
    }
  }

  private void drawArrow(Bitmap bmp) {
    if (render == null) {
      return;
    }

    if (bmp != null) {
      // arrowMoveLength is at most 0, so the image is pushed back against dirVec; e.g. -16 on
      // PTZ_RIGHT puts it 16px left of its edge position, and it slides outward as the offset
      // nears 0.
      dirVec.scale(arrowMoveLength);
      arrow.sum(dirVec);
      render.drawBitmap(bmp, fb, arrow.x, arrow.y, imageSize, imageSize);
    }
  }

  private void drawController(VideoData vd, float divideSize, float height, boolean showScene) {
    if (render == null) {
      return;
    }

    // The board is centred at half of divideSize and 2.2 thresholds below the video; boardSize is
    // half its side, so it is drawn 3 thresholds wide.
    float x = divideSize * 0.5f;
    float y = vd.bottom() + (PTZ_THRESHOLD * 2.2f);
    float boardSize = PTZ_THRESHOLD * 1.5f;
    float left = x - boardSize;
    float top = y - boardSize;

    float handleImageSize = 0.5f * imageSize;
    // The handle's centre may travel at most this far; a longer drag keeps its direction but is
    // scaled to this radius, e.g. movableSize 29 and a drag of (60,80), distance 100, give (17.4,
    // 23.2).
    float movableSize = boardSize - handleImageSize;

    float disX = touchPrevX - touchInitX;
    float disY = touchPrevY - touchInitY;
    float dis = (float) Math.sqrt(disX * disX + disY * disY);
    if (movableSize < dis) {
      disX = disX / dis * movableSize;
      disY = disY / dis * movableSize;
    }
    // Subtracting half the handle size centres the handle image on the clamped offset.
    float handleX = disX - handleImageSize;
    float handleY = disY - handleImageSize;

    // board
    render.drawBitmap(arrow_pt, fb, left, top, boardSize * 2.f, boardSize * 2.f);

    // handle
    if(isTouched && !showScene) {
      // The handle is offset only while a touch is active and showScene is false; otherwise it
      // sits centred on the board.
      render.drawBitmap(arrow_handle, fb, x + handleX, y + handleY, imageSize, imageSize);
    } else {
      render.drawBitmap(arrow_handle, fb, x - handleImageSize, y - handleImageSize, imageSize, imageSize);
    }
  }
}

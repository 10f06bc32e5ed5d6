/*
 * A scrollable Android view that lays out video and image thumbnails as a grid under named section
 * bars. Callers add sections with createSection, add thumbs to the newest section with obtain, and
 * then call updateImages. computePosition sets each item's target frame. onDraw then calls
 * updateFrame each frame, which moves the animations, scroll momentum and braking forward and
 * posts thumbnail loads to a background HandlerThread. A pinch precomputes the neighbouring column
 * layouts in computeZoomPosition and blends toward them in updateZoom. Crossing a threshold or
 * releasing the fingers changes the column count, and setAnimation then moves every item to its
 * new frame. sectionList and thumbnailList hold the same ThumbData objects in the same order, and
 * a thumb's index in thumbnailList is also its Handler message code.
 */
package com.lanvolio.unixbased.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.view.data.SectionData;
import com.lanvolio.unixbased.view.data.ThumbData;

import java.util.ArrayList;
import java.util.List;

import static com.lanvolio.unixbased.view.data.SectionData.SECTION_FONT_SIZE;
import static com.lanvolio.unixbased.view.data.SectionData.SECTION_HEIGHT;
import static com.lanvolio.unixbased.view.data.SectionData.SECTION_OFFSET;

public class GalleryTableView extends View {
    /**
     * Taken off brakeRate on each frame while no finger is down. From 1.0 the rate reaches 0.9
     * after 100 frames, so the momentum fades faster as time goes on.
     */
    private static final float DECELERATION = 0.001f;

    /**
     * A frame's height is its width times this ratio. For example, a 360-pixel-wide column gives
     * frames 202.5 pixels high.
     */
    private static final float THUMB_HEIGHT_RATIO = 0.5625f;
    private static final int PLAYTIME_FONT_SIZE = (int) CommonUtils.dp(8);
    /**
     * Frames this narrow or narrower hide the playtime text, and in edit mode they also hide the
     * play icon.
     */
    private static final float THUMB_MIN_WIDTH = CommonUtils.dp(50);

    private static final int MIN_COLUMN_COUNT = 1;
    private static final int MAX_COLUMN_COUNT = 6;
    /**
     * In updateZoom, pinch values within ±0.3 are ignored and the rest is scaled to 0..1. For
     * example, 0.65 becomes (0.65 - 0.3) / 0.7 = 0.5.
     */
    private static final float STEP_MARGIN = 0.3f; // 줌 모션의 선형구간 계산 상수

    private OnGalleryListener listener = null;
    private Handler imageHandler = null;
    private GestureDetector gestureDetector = null;
    /**
     * Each section keeps its own datas list. obtain appends the same object here as well, so the
     * order matches the sections read one after another.
     */
    private ArrayList<SectionData> sectionList = null;
    /**
     * A thumb's index here is the `what` code of its image-load message and the value passed to
     * onClick.
     */
    private ArrayList<ThumbData> thumbnailList = null;

    private int backgroundColor = 0xFF000000; // 배경색
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Multiplies velocity on each frame. Touch-down resets it to 1, and after release it drops by
     * DECELERATION per frame down to 0.
     */
    private float brakeRate = 1.f;
    /**
     * Added to position on each frame. Values with a magnitude below 1 are set to zero.
     */
    private float velocity = 0; // 손가락이 움직였을 때 갖는 스크롤 속도
    /**
     * Scroll offset in content pixels, marking the content row shown at the top of the view.
     */
    private float position = 0;
    /**
     * Height of the laid-out content. It is rounded up in computePosition and is 0 when there are
     * no sections or no thumbs.
     */
    private float totalLength = 0; // 갤러리의 길이
    private int columnCount = 3; // column count

    /**
     * Zero means no pinch baseline has been taken. onDraw uses this to skip updateFrame while
     * updateZoom places items directly.
     */
    private float initZoomLength = 0; // 최초 두 손가락 길이
    /**
     * Scaled pinch change. Positive values mean the fingers moved apart, which leads toward fewer
     * columns; negative values lead toward more columns.
     */
    private float currZoomLength = 0; // 현재 두 손가락 길이
    /**
     * Scale from pixel distance to zoom steps. At a density of 3 it is 0.0024, so a 300-pixel
     * spread with a multiplier of 1 gives 0.72.
     */
    private final float zoomThreshold = CommonUtils.density() * 0.0008f; // 줌 모션을 판단할 기준값
    /**
     * Set as position / totalLength when a pinch begins. It keeps the same relative place on
     * screen while the content height changes.
     */
    private float zoomAnchorByWhole = 0; // 전체 길이에서 0~1 사이의 화면영역을 나타낸다.
    /**
     * Content height of the layout with one fewer column, minus the current totalLength.
     */
    private float smallerOffset = 0; // 행개수가 줄어들었을 때의 위치보정값
    /**
     * Content height of the layout with one more column, minus the current totalLength.
     */
    private float largerOffset = 0; // 행개수가 늘어났을 때의 위치보정값
    private float adjustOffset = 0.0f; // 줌인/아웃시 시작/최후 두 지점을 매끄럽게 하기위해

    /**
     * updateFrame moves position in a straight line from here to targetPosition over
     * scrollAnimDuration.
     */
    private float startPosition = -1.0f; // 애니메이션이 시작될 때 갖는 갤러리위치 좌표
    private float targetPosition = -1.0f; // 애니메이션이 종료될 때 가져야 하는 목적 위치 좌표
    /**
     * -1 means the next updateFrame records the start time.
     */
    private long scrollAnimInit = -1L; // 스크롤 애니메이션이 시작될 때의 시간기록
    /**
     * A positive value means a scroll animation is running. updateFrame sets it to -1 once the
     * animation has finished.
     */
    private long scrollAnimDuration = 0L; // 스크롤 애니메이션이 얼마동안 실행될지
    private float playtimeOffset = 0; // play time 텍스트의 세로 보정값
    private final float playiconOffset = CommonUtils.dp(3);
    private boolean isDualTouched = false;
    private boolean isEditMode = false;
    private boolean isLongPressed = false; // 편집모드 설정/해제
    private boolean isStopTouch = false; // 스크롤된 아이템 터치시 무반응
    private boolean isTouched = false;

    private TextPaint sectionPaint = null;
    private TextPaint playtimePaint = null;
    private Paint sectionBarPaint = null;
    private Paint thumbPaint = null;
    private Rect noImageRect = null;
    /**
     * A fixed 480x270 region is taken from each thumbnail bitmap and scaled into the thumb's
     * frame.
     */
    private Rect sourceRect = null;
    private RectF destRect = null;
    private Bitmap iconChecked = null;
    private Bitmap iconUnchecked = null;
    private Bitmap iconPlay = null;
    private Bitmap iconNoImage = null;

    public GalleryTableView(Context context) {
        super(context);
        initialize();
    }

    public GalleryTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GalleryTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * onDetachedFromWindow releases the handler, detector and paints. Rebuilding them here lets a
     * view that is attached again scroll and load images again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (imageHandler == null) {
            createHandler();
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new DragGestureListener());
            setPaints();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the image thread. updateFrame cannot post loads until the view is attached again.
        imageHandler.getLooper().quit();
        imageHandler = null;
        listener = null;
        gestureDetector = null;
        sectionPaint = null;
        playtimePaint = null;
        sectionBarPaint = null;
        thumbPaint = null;
        clear();
    }

    /**
     * setPaints must run before playtimeOffset is computed, because that value reads
     * playtimePaint's descent.
     */
    private void initialize() {
        createHandler();
        setFocusable(false);

        gestureDetector = new GestureDetector(getContext(), new DragGestureListener());
        sectionList = new ArrayList<>();
        thumbnailList = new ArrayList<>();

        setPaints();

        iconChecked = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_sel);
        iconUnchecked = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_idle);
        iconPlay = BitmapFactory.decodeResource(getResources(), R.drawable.icon_play);
        iconNoImage = BitmapFactory.decodeResource(getResources(), R.drawable.broken_image);
        noImageRect = new Rect(0, 0, iconNoImage.getWidth(), iconNoImage.getHeight());

        sourceRect = new Rect(0, 0, 480, 270);
        destRect = new RectF();
        // Lifts the text baseline by the descent plus half the gap between the icon height and the
        // font size, so the text lines up with the play icon. For example, a 4-pixel descent, a
        // 30-pixel icon and a 16-pixel font place the baseline 11 pixels above the frame's bottom.
        playtimeOffset = playtimePaint.descent() + ((iconPlay.getHeight() - PLAYTIME_FONT_SIZE) * 0.5f);
    }

    /**
     * Each message's `what` is a thumbnail index. The callback runs on the image thread and loads
     * that thumb's image.
     */
    private void createHandler() {
        // 썸네일 이미지 읽기 쓰레드 생성
        HandlerThread thread = new HandlerThread("image_thread");
        thread.start();
        imageHandler = new Handler(thread.getLooper(), msg -> {
            // After detach imageHandler is null, so messages still queued are dropped.
            if (imageHandler == null) return true;
            if (thumbnailList == null) return true;
            // Drops any further queued requests for the same index, so a thumb that was posted on
            // several frames loads once.
            imageHandler.removeMessages(msg.what);
            // clear may have emptied the list while this message waited in the queue.
            if (msg.what < thumbnailList.size()) {
                ThumbData thumb = thumbnailList.get(msg.what);
                thumb.loadImage(GalleryTableView.this.getContext());
            }
            return false;
        });
    }

    private void setPaints() {
        sectionPaint = new TextPaint();
        sectionPaint.setColor(Color.WHITE);
        sectionPaint.setFakeBoldText(true);
        sectionPaint.setTextSize(SECTION_FONT_SIZE);

        playtimePaint = new TextPaint();
        playtimePaint.setColor(Color.WHITE);
        playtimePaint.setTextAlign(Paint.Align.RIGHT);
        playtimePaint.setTextSize(PLAYTIME_FONT_SIZE);

        sectionBarPaint = new Paint();
        sectionBarPaint.setAntiAlias(false);
        sectionBarPaint.setDither(false);
        sectionBarPaint.setFilterBitmap(false);
        // Section bars are filled with the background colour, so they hide thumbs that scroll
        // beneath them.
        sectionBarPaint.setColor(backgroundColor);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(false);
        thumbPaint.setDither(false);
        thumbPaint.setFilterBitmap(false);
    }

    /**
     * Empties both lists and stops any momentum. position, columnCount and edit mode are left as
     * they are.
     */
    public void clear() {
        totalLength = 0f;
        velocity = 0;
        isDualTouched = false;
        if (sectionList != null) {
            for (SectionData section : sectionList) {
                section.datas.clear();
            }
            sectionList.clear();
        }
        if (thumbnailList != null) {
            thumbnailList.clear();
        }
    }

    /**
     * Layout runs again after size changes such as rotation. The new width changes the frame
     * sizes, so the frames are recomputed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        screenWidth = right - left;
        screenHeight = bottom - top;
        computePosition(); // 화면회전등으로 screen size가 바뀌었을 때
        updateFrame(); // 화면회전등으로 screen size가 바뀌었을 때
    }

    /**
     * Both early returns skip the invalidate at the end. The continuous redraw loop therefore runs
     * only while there is content.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (initZoomLength == 0) {
            updateFrame(); // 줌 중이 아닐 때 프레임 갱신
        }

        canvas.drawColor(backgroundColor); // 캔버스 배경 칠하기

        if (totalLength < 1.0f) {
            return; // 한개의 미디어도 없을 때 그려줄 필요 없음
        }
        if (sectionList.isEmpty()) {
            return; // 한개의 섹션도 없을 때 그려줄 필요 없음
        }

        // draw thumbnails
        for (int i = getFirstThumbIndex(); i < thumbnailList.size(); i++) {
            ThumbData data = thumbnailList.get(i);
            // Fills destRect with the thumb's frame shifted by -position, which gives screen
            // coordinates.
            data.rect(destRect, -position);
            if (destRect.top > screenHeight) {
                break;
            }
            // A thumb that is neither broken nor loaded leaves its frame as background, while its
            // checkbox and play overlay are still drawn.
            if (data.isBroken) {
                canvas.drawBitmap(iconNoImage, noImageRect, destRect, thumbPaint);
            } else if (data.isLoaded()) {
                canvas.drawBitmap(data.thumbnail, sourceRect, destRect, thumbPaint);
            }
            if (isEditMode) {
                Bitmap icon = data.isChecked ? iconChecked : iconUnchecked;
                canvas.drawBitmap(icon, destRect.left, destRect.top, thumbPaint);
            }
            if (data.playtime != null) {
                // The play icon is hidden only for narrow frames in edit mode. The playtime text
                // needs a frame wider than THUMB_MIN_WIDTH in every mode.
                if (data.width > THUMB_MIN_WIDTH || !isEditMode) {
                    canvas.drawBitmap(iconPlay, destRect.left + playiconOffset, destRect.bottom - iconPlay.getHeight(), thumbPaint);
                }
                if (data.width > THUMB_MIN_WIDTH) {
                    canvas.drawText(data.playtime, destRect.right - playiconOffset, destRect.bottom - playtimeOffset, playtimePaint);
                }
            }
        }

        // draw section bars
        float maxBottom = screenHeight * 2.0f; // below the visible area
        // Bars are walked from the last section up. After each bar is drawn, maxBottom becomes its
        // top, and a bar above may not extend past that line. An incoming bar therefore pushes the
        // pinned bar upward. For example, with 40-pixel bars and the next bar's top at 25, the
        // pinned bar is drawn from -15 to 25.
        for (int i = sectionList.size() - 1; i > -1; i--) {
            SectionData section = sectionList.get(i);
            section.rect(destRect, -position);
            // Bars below the visible area are skipped, but the walk continues to sections above
            // them.
            if (destRect.top > screenHeight) {
                continue;
            }
            // The first bar found above the top edge is pinned at 0. Setting i to 0 ends the loop
            // after it is drawn, so bars further up are never drawn.
            if (destRect.top < 0) {
                destRect.top = 0;
                destRect.bottom = section.height;
                i = 0; // pin this section bar to the top and stop after it
            }
            if (destRect.bottom > maxBottom) {
                destRect.bottom = maxBottom;
                destRect.top = maxBottom - section.height;
            }
            maxBottom = destRect.top; // can not be placed over upper section
            canvas.drawRect(destRect, sectionBarPaint);
            canvas.drawText(section.name, destRect.left + SECTION_OFFSET, destRect.top + SECTION_OFFSET + SECTION_FONT_SIZE, sectionPaint);
        }

        // Asks for another frame at once. This keeps updateFrame advancing momentum and
        // animations.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The second finger down clears initZoomLength, so the next move takes a new pinch
        // baseline.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    isDualTouched = true;
                    initZoomLength = 0;
                } else {
                    isDualTouched = false;
                }
                isTouched = true;
                brakeRate = 1.f;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // When fingers lift after a pinch, a value past ±0.5 changes the column count by
                // one. A smaller value returns to the current layout. Either way setAnimation
                // moves the items from their blended frames to the computed ones.
                if (isDualTouched) {
                    if (currZoomLength < -(0.5F)) {
                        // At the limit the count stays the same, but the listener is still called
                        // with it.
                        columnCount += (columnCount < MAX_COLUMN_COUNT) ? 1 : 0;
                        if (listener != null) listener.onColumnCountChanged(columnCount);
                        computePosition();
                    } else if (currZoomLength > (0.5F)) {
                        columnCount -= (1 < columnCount) ? 1 : 0;
                        if (listener != null) listener.onColumnCountChanged(columnCount);
                        // Only the fewer-columns branch clears adjustOffset. The more-columns
                        // branch keeps it, so the target scroll of setAnimation still makes up for
                        // the end gap found in computeZoomPosition.
                        adjustOffset = 0.0f;
                        computePosition();
                    } else {
                        adjustOffset = 0.0f;
                    }
                    setAnimation();
                    initZoomLength = 0;
                    currZoomLength = 0;
                }
                isDualTouched = false;
                isLongPressed = false;
                isTouched = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    isDualTouched = true;
                    computeZoom(event);
                }
                break;
        }
        // The detector sees every event after the pinch handling, and returning true keeps the
        // rest of the gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        invalidate();
        return true;
    }

    /**
     * Uses the distance between the first two pointers. The first move sets the baseline and
     * precomputes the neighbouring layouts. Later moves turn the change into currZoomLength and
     * blend the frames.
     */
    private void computeZoom(MotionEvent event) {
        final float width = event.getX(0) - event.getX(1);
        final float height = event.getY(0) - event.getY(1);
        final float pinchZoom = (float) Math.sqrt(width * width + height * height);

        if (initZoomLength == 0) {
            initZoomLength = pinchZoom; // 초기값 설정
            currZoomLength = 0f;
            computeZoomPosition();
        } else {
            // 확대/축소에 대하여 기울기 조금 달리
            final float rate = (currZoomLength > 0.0f) ? -1 : 1;
            // With 3 columns, spreading gives (2/6)*0.8+0.4 ≈ 0.67, and pinching gives
            // (4/6)*0.8+0.4 ≈ 0.93. With 6 columns, pinching gives about 1.33, which is above 1,
            // so the raw pixel change is used instead.
            final float mult = ((float) (columnCount + rate) / MAX_COLUMN_COUNT) * 0.8f + 0.4f;

            currZoomLength = mult > 1 ? pinchZoom - initZoomLength : (pinchZoom - initZoomLength) * mult;
            currZoomLength *= zoomThreshold; // 확대/축소 판단을 위한 기울기 설정
            updateZoom(currZoomLength);
        }

        // Going past ±1 changes the column count during the pinch and clears the baseline. The
        // next move then measures a new step from the new layout. At either column limit nothing
        // changes.
        if (currZoomLength > 1.f) {
            if (columnCount > 1) {
                initZoomLength = 0f;
                columnCount -= 1;
                computePosition();
                if (listener != null) listener.onColumnCountChanged(columnCount);
            }
        } else if (currZoomLength < -1.f) {
            if (columnCount < MAX_COLUMN_COUNT) {
                initZoomLength = 0f;
                columnCount += 1;
                computePosition();
                if (listener != null) listener.onColumnCountChanged(columnCount);
            }
        }
    }

    /**
     * Saves every item's current frame as its start. It then lays out frames for one fewer column
     * (zoomIn) and one more column (zoomOut), kept within 1..6. The totals of these layouts give
     * smallerOffset and largerOffset, which updateZoom uses to blend the scroll position.
     */
    private void computeZoomPosition() {
        if (totalLength < 1.0f) {
            return;
        }

        zoomAnchorByWhole = position / totalLength;
        float repeatCount;

        // One fewer column gives wider frames. At MIN_COLUMN_COUNT the current count is used.
        float smallFrameWidth = screenWidth / ((columnCount > MIN_COLUMN_COUNT) ? (float) (columnCount - 1) : (float) columnCount);
        float smallFrameHeight = smallFrameWidth * THUMB_HEIGHT_RATIO;
        float smallPositionY = SECTION_HEIGHT;

        float largeFrameWidth = screenWidth / ((columnCount < MAX_COLUMN_COUNT) ? (float) (columnCount + 1) : (float) columnCount);
        float largeFrameHeight = largeFrameWidth * THUMB_HEIGHT_RATIO;
        float largePositionY = SECTION_HEIGHT;

        float smallAccumulYLength = 0.0f;
        float largeAccumulYLength = 0.0f;
        int index = 0;

        for (int i = 0; i < sectionList.size(); i++) {
            SectionData section = sectionList.get(i);
            section.initX = section.x;
            section.initY = section.y;
            section.initWidth = section.width;
            section.initHeight = section.height;
            section.zoomInPos = smallPositionY - SECTION_HEIGHT;
            section.zoomOutPos = largePositionY - SECTION_HEIGHT;

            smallAccumulYLength += SECTION_HEIGHT;
            largeAccumulYLength += SECTION_HEIGHT;
            float smallPositionX = 0.0f;
            float largePositionX = 0.0f;
            float smallNextLineY = 0.0f;
            float largeNextLineY = 0.0f;
            repeatCount = 0;
            int colIndex1 = 0;
            int colIndex2 = 0;
            while (repeatCount < section.datas.size()) {
                if (colIndex1 >= (columnCount > MIN_COLUMN_COUNT ? columnCount - 1 : columnCount)) {
                    smallPositionX = 0.0f;
                    smallNextLineY = smallFrameHeight;
                    smallPositionY += smallNextLineY;
                    smallAccumulYLength += smallFrameHeight;
                    colIndex1 = 0;
                }
                if (colIndex2 >= (columnCount < MAX_COLUMN_COUNT ? columnCount + 1 : columnCount)) {
                    largePositionX = 0.0f;
                    largeNextLineY = largeFrameHeight;
                    largePositionY += largeNextLineY;
                    largeAccumulYLength += largeFrameHeight;
                    colIndex2 = 0;
                }

                // Takes thumbs from the flat list through a running index. This depends on
                // thumbnailList matching the sections' datas in order.
                ThumbData data = thumbnailList.get(index);
                data.initX = data.x;
                data.initY = data.y;
                data.initWidth = data.width;
                data.initHeight = data.height;

                data.zoomInX = smallPositionX;
                data.zoomInY = smallPositionY;
                data.zoomInWidth = smallFrameWidth;
                data.zoomInHeight = smallFrameHeight;

                data.zoomOutX = largePositionX;
                data.zoomOutY = largePositionY;
                data.zoomOutWidth = largeFrameWidth;
                data.zoomOutHeight = largeFrameHeight;

                colIndex1++;
                colIndex2++;
                index++;
                repeatCount++;

                smallPositionX += smallFrameWidth;
                largePositionX += largeFrameWidth;
            }
            smallAccumulYLength += smallFrameHeight;
            largeAccumulYLength += largeFrameHeight;
            smallAccumulYLength += SECTION_HEIGHT; // 섹션의 맨 끝에 달려있는 섹션바의 두께 만큼 추가
            largeAccumulYLength += SECTION_HEIGHT; // 섹션의 맨 끝에 달려있는 섹션바의 두께 만큼 추가
            smallPositionY += SECTION_HEIGHT;
            smallPositionY += smallFrameHeight;
            smallPositionY += SECTION_HEIGHT; // 다음 섹션의 시작점에 필요한 섹션바의 두께 추가
            largePositionY += SECTION_HEIGHT;
            largePositionY += largeFrameHeight;
            largePositionY += SECTION_HEIGHT; // 다음 섹션의 시작점에 필요한 섹션바의 두께 추가
        }
        // Removes the bar height added after the last section. This matches the total in
        // computePosition.
        smallAccumulYLength -= SECTION_HEIGHT;
        largeAccumulYLength -= SECTION_HEIGHT;
        smallerOffset = smallAccumulYLength - totalLength;
        largerOffset = largeAccumulYLength - totalLength;

        // 시작지점과 최후지점을 자연스럽게 연결하기위한 보정값
        final float triggerPosition = largeAccumulYLength - largeAccumulYLength * zoomAnchorByWhole;
        if (triggerPosition < screenHeight) {
            adjustOffset = screenHeight - triggerPosition;
            if (largeAccumulYLength < screenHeight) {
                adjustOffset -= screenHeight - largeAccumulYLength;
            }
        } else {
            adjustOffset = 0.0f;
        }
    }

    /**
     * Lays out the current column count. A bar at Y is followed by thumb rows starting at Y +
     * SECTION_HEIGHT. The next bar comes one frame height plus one bar height below the last row.
     * For example, a width of 1080 with 3 columns gives 360x202.5 frames, and 7 thumbs take 3
     * rows. Items that are not animating (negative animDuration) get their frame at once.
     * Otherwise only the dest fields change.
     */
    private void computePosition() {
        // With nothing to show, the length drops to 0. onDraw then paints only the background, and
        // updateFrame does nothing.
        if (sectionList.isEmpty() || thumbnailList.isEmpty()) {
            position = 0;
            totalLength = 0;
            return;
        }

        // Stops momentum, because the old velocity refers to the previous layout.
        velocity = 0f;

        float frameWidth = screenWidth / (float) columnCount;
        float frameHeight = frameWidth * THUMB_HEIGHT_RATIO;
        float positionX;
        float positionY = 0f;
        float nextLineY;

        for (int i = 0; i < sectionList.size(); i++) {
            SectionData section = sectionList.get(i);
            section.initX = section.x;
            section.initY = section.y;
            section.initWidth = screenWidth;
            section.initHeight = SECTION_HEIGHT;
            section.destX = 0.0f;
            section.destY = positionY;
            section.destWidth = screenWidth;
            section.destHeight = SECTION_HEIGHT;
            if (section.animDuration < 0L) {
                // 애니메이션이 없을 때는 즉시 계산된 값을 적용한다.
                section.x = 0.0f;
                section.y = positionY;
                section.width = screenWidth;
                section.height = SECTION_HEIGHT; 
            }
            
            positionY += SECTION_HEIGHT;
            nextLineY = 0f;
            positionX = 0f;
            int count = 0;
            for (ThumbData data : section.datas) {
                if (count >= columnCount) {
                    count = 0;
                    positionX = 0f;
                    nextLineY = frameHeight;
                    positionY += nextLineY;
                }
                data.initX = data.x;
                data.initY = data.y;
                data.initWidth = data.width;
                data.initHeight = data.height;
                
                data.destX = positionX;
                data.destY = positionY;
                data.destWidth = frameWidth;
                data.destHeight = frameHeight;
                if (data.animDuration < 0L) {
                    // 애니메이션이 없을 때는 즉시 계산된 값을 적용한다.
                    data.x = positionX;
                    data.y = positionY;
                    data.width = frameWidth;
                    data.height = frameHeight;
                }
                
                count++;
                positionX += frameWidth;
            }
            nextLineY = frameHeight;
            nextLineY += SECTION_HEIGHT; // 섹션의 맨 끝에 달려있는 섹션바의 두께 만큼 추가
            positionY += nextLineY; // 다음 섹션의 시작점에 필요한 섹션바의 두께 추가
        }
        // Still reads the previous totalLength, because the new value is assigned after this line.
        startPosition = totalLength * zoomAnchorByWhole;

        // Takes off the trailing bar height added after the last section and rounds up to a whole
        // pixel.
        totalLength = (float) Math.ceil(positionY - SECTION_HEIGHT);
    }

    /**
     * Moves every section and thumb animation forward by wall-clock time. It then moves the scroll
     * by animation or by momentum, keeps the loaded images to a window around the view, and
     * applies braking.
     */
    private void updateFrame() {
        if (totalLength < 1.0f) {
            return;
        }

        final long currentTimeMs = System.currentTimeMillis();
        for (int i = 0; i < sectionList.size(); i++) {
            SectionData section = sectionList.get(i);
            section.updateAnimation(currentTimeMs);
            for (int j = 0; j < section.datas.size(); j++) {
                ThumbData data = section.datas.get(j);
                data.updateAnimation(currentTimeMs);
            }
        }

        if (scrollAnimDuration > 0L) {
            // The first frame of a scroll animation only records the start time. Loading and
            // braking wait until the next frame.
            if (scrollAnimInit < 0L) {
                scrollAnimInit = currentTimeMs;
                return;
            } else {
                final long interval = currentTimeMs - scrollAnimInit;
                if (scrollAnimDuration < interval) {
                    // 애니메이션이 끝났으면 더이상 계산 필요 없다.
                    scrollAnimDuration = -1L;
                    position = targetPosition;
                } else {
                    // The scroll moves in a straight line. For example, 100 ms into a 200 ms
                    // animation gives rate 0.5, which is halfway.
                    final float rate = (float) interval / (float) scrollAnimDuration;
                    position = startPosition + (targetPosition - startPosition) * rate;
                }
            }
        } else {
            position += velocity;
            // The lower bound is checked second. When the content is shorter than the screen, the
            // upper bound is negative, and the scroll settles at 0.
            if (position > totalLength - screenHeight) {
                position = totalLength - screenHeight;
                velocity = 0f;
            }
            if (position < 0f) {
                position = 0f;
                velocity = 0f;
            }
        }

        // 현재 화면 시야 밖에 끼어들어온 이미지들을 처리해준다.
        int loadStartAt = getFirstThumbIndex() - 100;
        int loadFinishAt = getLastThumbIndex() + 100;
        if (loadStartAt < 0) {
            loadStartAt = 0;
        }
        // loadFinishAt is an exclusive bound, so it is clamped to the list size. For an empty list
        // getLastThumbIndex returns -1, and the bound becomes 0.
        if (loadFinishAt >= thumbnailList.size()) {
            loadFinishAt = thumbnailList.size();
        }
        // Thumbs outside the window lose any queued load and have their image reset. This bounds
        // how many bitmaps are held at once.
        for (int i = 0; i < loadStartAt; i++) {
            imageHandler.removeMessages(i);
            thumbnailList.get(i).resetImage();
        }
        for (int i = loadStartAt; i < loadFinishAt; i++) {
            ThumbData thumb = thumbnailList.get(i);
            if (thumb.isLoaded() || thumb.isBroken) {
                continue;
            }
            imageHandler.sendEmptyMessage(i);
        }
        for (int i = loadFinishAt; i < thumbnailList.size(); i++) {
            imageHandler.removeMessages(i);
            thumbnailList.get(i).resetImage();
        }

        // After release, velocity is multiplied by a shrinking brakeRate. Once its magnitude is
        // below 1 it is set to zero.
        velocity *= brakeRate;
        if (!isTouched) {
            brakeRate -= DECELERATION;
            if (brakeRate < 0f) {
                brakeRate = 0f;
            }
        }
        if (-1 < velocity && velocity < 1) {
            velocity = 0;
        }
    }

    /**
     * Blends each item between its start frame and the neighbouring layout. A positive zoom moves
     * toward fewer columns and a negative zoom toward more. At zoom -1 the scroll equals
     * largeAccumulYLength * anchor - adjustOffset, which matches the target that setAnimation
     * later computes.
     */
    private void updateZoom(float zoom) {
        if (totalLength < 1.0f) {
            return;
        }

        // 경계 근처의 작은 변화는 무시하고 나머지 구간을 0~1로 정규화한다.
        if (zoom > 0) {
            if (zoom < STEP_MARGIN) {
                return;
            }
            zoom -= STEP_MARGIN;
        } else {
            if (zoom > -STEP_MARGIN) {
                return;
            }
            zoom += STEP_MARGIN;
        }
        zoom /= (1.0f - STEP_MARGIN); // 0.7 = 1.0 - STEP_MARGIN
        
        if (zoom > 0) {
            position = (totalLength + smallerOffset * zoom) * zoomAnchorByWhole;
        } else {
            position = (totalLength - largerOffset * zoom) * zoomAnchorByWhole + adjustOffset * zoom;
        }

        int loadStartAt = 0;
        int loadFinishAt = 0;
        int index = 0;
        for (int i = 0; i < sectionList.size(); i++) {
            SectionData section = sectionList.get(i);
            section.updateZoom(zoom);
            for (ThumbData data : section.datas) {
                data.updateZoom(zoom);
                // The load range comes from the blended frames compared with SECTION_HEIGHT and
                // screenHeight. Only that range gets requests here, and nothing is released.
                if (data.bottom() <= SECTION_HEIGHT) {
                    loadStartAt = index + 1;
                }
                if (data.top() < screenHeight) {
                    loadFinishAt = index + 1;
                }
                index++;
            }
        }
        for (int i = loadStartAt; i < loadFinishAt; i++) {
            ThumbData thumb = thumbnailList.get(i);
            if (thumb.isLoaded() || thumb.isBroken) {
                continue;
            }
            imageHandler.sendEmptyMessage(i);
        }
    }

    /**
     * Starts a 200 ms transition of the scroll and every item, from where they are now to the dest
     * frames set by computePosition. The scroll target keeps the anchored relative position, less
     * adjustOffset.
     */
    private void setAnimation() {
        startPosition = position;
        targetPosition = totalLength * zoomAnchorByWhole - adjustOffset;
        scrollAnimInit = -1L;
        scrollAnimDuration = 200L;

        for (SectionData data : sectionList) {
            data.animDuration = 200L;
            data.initTimeMs = -1L;
            if (data.initY == data.destY) {
                // 애니메이션이 없을 때는 즉시 계산된 값으로 초기화 시켜야 한다.
                // (한번도 초기화 된 적이 없으므로) 현재 계산된 값을 사용한다.
                data.initY = data.y;
            }
        }
        for (ThumbData data : thumbnailList) {
            data.animDuration = 200L;
            data.initTimeMs = -1L;
            if (data.initWidth == data.destWidth) {
                // 애니메이션이 없을 때는 즉시 계산된 값으로 초기화 시켜야 한다.
                // (한번도 초기화 된 적이 없으므로) 현재 계산된 값을 사용한다.
                data.initX = data.x;
                data.initY = data.y;
                data.initWidth = data.width;
                data.initHeight = data.height;
            }
        }
    }

    /**
     * Adds position to turn the screen y into a content y. The edges are exclusive, so a touch
     * exactly on a border misses. Returns -1 when no thumb is hit.
     */
    private int findThumbnail(float x, float y) {
        y += position;
        for (int i = getFirstThumbIndex(); i < thumbnailList.size(); i++) {
            ThumbData data = thumbnailList.get(i);
            if (data.left() < x && x < data.right() && data.top() < y && y < data.bottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first thumb whose bottom reaches the scroll offset. If there is none, including
     * an empty list, it returns 0.
     */
    private int getFirstThumbIndex() {
        for (int i = 0; i < thumbnailList.size(); i++) {
            final ThumbData data = thumbnailList.get(i);
            if (data.bottom() >= position) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first thumb whose top is a full screen or more below the offset. If there is
     * none it returns the last index, which is -1 for an empty list.
     */
    private int getLastThumbIndex() {
        for (int i = 0; i < thumbnailList.size(); i++) {
            final ThumbData dest = thumbnailList.get(i);
            if (dest.top() - position >= screenHeight) {
                return i;
            }
        }
        return thumbnailList.size() - 1;
    }

    /**
     * 썸네일들이 추가되거나 변경되었을 때 호출.
     * 레이아웃을 재갱신하도록 만들어 준다.
     */
    public void updateImages() {
        // Recomputes the frames, steps the animations and scroll once, and starts loading images
        // for the new range.
        computePosition();
        updateFrame();
        invalidate();
    }

    /**
     * Later obtain calls attach their thumbs to this section.
     */
    public void createSection(String name) {
        SectionData section = new SectionData();
        section.name = name;
        sectionList.add(section);
    }

    /**
     * Returns null until a section exists. The caller fills in the returned thumb and then calls
     * updateImages.
     */
    public ThumbData obtain() {
        if (sectionList.isEmpty()) {
            return null;
        }
        ThumbData data = new ThumbData();
        thumbnailList.add(data);
        sectionList.get(sectionList.size() - 1).datas.add(data);
        // The first thumb starts just below the first section bar.
        if (thumbnailList.size() == 1) {
            data.destY = SECTION_HEIGHT;
        }
        return data;
    }

    public int getThumbnailCount() {
        return thumbnailList.size();
    }

    public void setOnGalleryListener(OnGalleryListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces View's background handling. The colour is used for the canvas fill and for the
     * section bars.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        sectionBarPaint.setColor(backgroundColor);
    }

    /**
     * Turning edit mode on clears every check mark. Turning it off keeps them.
     */
    public void setEditMode(boolean bEditMode) {
        isEditMode = bEditMode;
        if (isEditMode) {
            for (ThumbData data : thumbnailList) {
                data.isChecked = false;
            }
        }
    }

    /**
     * With no content laid out yet, the count takes effect at the next computePosition.
     */
    public void setColumnCount(int columns) {
        columnCount = columns;
        if (totalLength > 0f) {
            computePosition();
        }
    }

    public boolean hasSelection() {
        for (ThumbData data : thumbnailList) {
            if (data.isChecked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the paths of checked thumbs in thumbnailList order.
     */
    public List<String> getSelectedList() {
        ArrayList<String> dataList = new ArrayList<>();
        for (ThumbData data : thumbnailList) {
            if (data.isChecked) {
                dataList.add(data.path);
            }
        }
        return dataList;
    }

    /**
     * Turns single-finger drags into momentum, and taps and long presses into listener calls.
     */
    private class DragGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch that stops a moving scroll is marked, so the tap that follows does not open
            // or toggle a thumb.
            if (velocity != 0) {
                velocity = 0f;
                isStopTouch = true;
            } else {
                isStopTouch = false;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isDualTouched && !isLongPressed) {
                // Smooths the drag: velocity = (velocity + 2*distanceY) * 0.33. Starting from 0,
                // two 10-pixel steps give 6.6 and then about 8.78. A finger moving up gives a
                // positive distance, which scrolls further into the content.
                velocity += distanceY + distanceY;
                velocity *= 0.33f;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isLongPressed = true; // 편집모드 설정/해제

            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); // 롱프레스할 때 바이브레이션
            int index = findThumbnail(e.getX(), e.getY());
            // A long press away from any thumb passes null to onEditMode.
            final ThumbData data = (index < 0) ? null : (ThumbData) thumbnailList.get(index);

            if (listener != null) {
                listener.onEditMode(data); // # 롱프레스 이벤트 리스너 호출
            }

            invalidate();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isStopTouch) {
                return false; // 스크롤된 아이템을 터치시 아무 이벤트 처리하지 않는다.
            }

            int index = findThumbnail(e.getX(), e.getY());
            if (index < 0) {
                return false;
            }

            ThumbData data = thumbnailList.get(index);

            // In edit mode a tap toggles the check mark. Otherwise it reports the thumb's index to
            // the listener.
            if (isEditMode) {
                // 선택 체크박스 토글시키기
                if (data != null) {
                    data.isChecked = !data.isChecked;
                }
            } else {
                if (listener != null && !isStopTouch) {
                    listener.onClick(index);
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    }

    /**
     * onEditMode comes from a long press with the thumb or null. onColumnCountChanged comes from
     * pinches, even when the count stays the same at a limit. onClick gives the index in obtain
     * order.
     */
    public interface OnGalleryListener {
        void onEditMode(ThumbData data);

        void onColumnCountChanged(int columnCount);

        void onClick(int index);
    }
}

/*
 * Draws a one-day timeline of per-channel record and event intervals with a time cursor, and turns
 * touch gestures into seek, cursor drag, pan, fling and pinch-zoom changes reported through
 * OnTimelineListener. The visible window is position (ms at the left edge, or at the center when
 * the cursor is fixed) plus timeScale (ms across the full width), and pixelByMs/pixelToMs convert
 * between the two with factors that calculateConverter refreshes. onTouchEvent and
 * DragGestureListener update position, cursorPosition, velocity and timeScale; onDraw advances
 * inertial scrolling one step per frame and keeps invalidating while a finger is down or velocity
 * is nonzero. setChannelCount must run before setRecordData/setEventData, which reject channels at
 * or above the row count, and setPlayTime is ignored for WAIT_FOR_UPDATE_INTERVAL after user
 * interaction.
 */
package com.lanvolio.unixbased.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.DebugUtils;

import java.util.Locale;

public class TimelineView extends View {

	private static final String TAG = "DS_TimelineView";

	/**
	 * Times here are milliseconds since the start of the day, so 0 to TIME_MS_A_DAY spans the
	 * whole timeline.
	 */
	private static final long TIME_MS_AN_HOUR = 60 * 60 * 1000;
	private static final long TIME_MS_A_DAY = 60 * 60 * 24 * 1000;
	private static final long TIME_MS_A_MINUTE = 60 * 1000;

	/**
	 * Subtracted from brakeRate each frame, so the per-frame velocity multiplier goes 1.0, 0.997,
	 * 0.994 and reaches 0 after about 333 frames.
	 */
	private static final float DECELERATION = 0.003f; // 속도 감속률
	/**
	 * Added to the current clock on release, tap or scroll stop; setPlayTime drops calls until
	 * that moment.
	 */
	private static final long WAIT_FOR_UPDATE_INTERVAL = 3000; // 업데이트 중지 시간
	/**
	 * Half-width in pixels of the hit zone on either side of the cursor line.
	 */
	private static final int CURSOR_TOUCH_SIZE = (int) CommonUtils.dp(40); // 커서 이동 제스쳐를 감지하기 위한 터치 범위
	private static final float ROW_OFFSET = CommonUtils.dp(25); // 타임라인 여백 (상단부터의 여백)
	/**
	 * Also the stroke width of record and event bars after setChannelCount, so the event row at
	 * ROW_OFFSET and the record row one ROW_HEIGHT lower meet edge to edge.
	 */
	private static final float ROW_HEIGHT = CommonUtils.dp(20); // 각 기록 상태의 폭 및 여백
	/**
	 * Matches the 32 bits of visibleChannel, which drawGraph tests with 1 << i.
	 */
	private static final int MAX_ROW_COUNT = 32; // 표시가능한 최대 채널수

	private OnTimelineListener listener = null;
	private GestureDetector gestureDetector = null;

	/**
	 * Read in movable-cursor mode; clamped to [0, TIME_MS_A_DAY - 1] while dragged.
	 */
	private long cursorPosition = 0;// 이동 커서 위치
	private int rowCount = 0;
	/**
	 * Each row holds flattened [start, end] pairs; a trailing unpaired value is ignored by
	 * drawGraph.
	 */
	private final long[][] recordData = new long[MAX_ROW_COUNT][]; // 각 채널별 녹화 상태 데이터
	private final long[][] eventData = new long[MAX_ROW_COUNT][]; // 각 채널별 이벤트 상태 데이터
	private int halfWidth = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Pixels per frame: positive moves position later in the day, negative earlier; magnitudes
	 * below 1 are snapped to 0 by inertialScroll.
	 */
	private float velocity = 0; // 손을 놓았을 때 관성에 의해 이동하는 속도
	/**
	 * Per-frame multiplier on velocity; reset to 1 by each scroll step and lowered by DECELERATION
	 * per frame, floored at 0.
	 */
	private float brakeRate = 1.0f;
	/**
	 * Pixels per millisecond (screenWidth / timeScale), used by pixelByMs.
	 */
	private float secPerPixel = 1.0f;
	/**
	 * Milliseconds per pixel (timeScale / screenWidth), used by pixelToMs and inertialScroll.
	 */
	private float pixelPerSec = 1.0f;
	/**
	 * Finger distance at the previous pinch move; 0 means no baseline yet, so the first pinch move
	 * only records the distance.
	 */
	private float zoomLength = 0.0f;
	/**
	 * Ms at the left edge, or at the horizontal center when isFixedCursor is true, where draw code
	 * adds halfWidth.
	 */
	private long position = 0; // 타임라인의 위치
	/**
	 * Ms shown across the full width, kept between one hour and one day.
	 */
	private long timeScale = TIME_MS_A_DAY;
	/**
	 * Clock time in ms before which setPlayTime ignores calls.
	 */
	private long waitForUpdate = 0;
	/**
	 * True while a single-finger drag started on the movable cursor; scrolling then moves the
	 * cursor rather than the view.
	 */
	private boolean isCursorHandling = false;
	/**
	 * Set when a second pointer goes down; blocks panning, flinging and cursor grabs until a
	 * single-pointer ACTION_DOWN clears it.
	 */
	private boolean isDualTouched = false;
	/**
	 * Set when a touch lands while the timeline is coasting, so the tap that stops it is not also
	 * taken as a seek.
	 */
	private boolean isStopTouch = false;
	/**
	 * True from a down until any up-type action; keeps onDraw requesting frames.
	 */
	private boolean isTouched = false;

	private Paint cursorPaint = null;
	private Paint dimmedPaint = null;
	private Paint eventPaint = null;
	private Paint recordPaint = null;
	private Paint splitPaint = null;
	private Paint hourTextPaint = null;

	/**
	 * Bit i enables row i; with the default 0 no interval is drawn.
	 */
	public int visibleChannel = 0; // 선택된 채널만 표기
	public boolean isAllowSearch = true; // 터치 조작 가능 여부
	public boolean isFixedCursor = false; // 커서를 중앙에 고정할지 여부
	public boolean is24hType = false; // 시간표기방식 - true:24hour, false:12hour

	public TimelineView(Context context) {
		super(context);
		initialize();
	}

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Data is cleared on detach.
		clear();
	}

	/**
	 * Shared by all three constructors; the detector and paints must exist before the first touch
	 * or draw.
	 */
	private void initialize() {
		setFocusable(false);
		gestureDetector = new GestureDetector(getContext(), new DragGestureListener());
		setPaints();
	}

	private void setPaints() {

		dimmedPaint = new Paint();
		dimmedPaint.setAntiAlias(false);
		dimmedPaint.setDither(false);
		dimmedPaint.setFilterBitmap(false);
		// Translucent black (alpha 76 of 255) laid over the whole view as its backdrop.
		dimmedPaint.setARGB(76, 0, 0, 0);
		dimmedPaint.setStyle(Style.FILL);

		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(false);
		cursorPaint.setDither(false);
		cursorPaint.setFilterBitmap(false);
		cursorPaint.setARGB(255, 50, 255, 50);
		cursorPaint.setStrokeCap(Cap.SQUARE);
		cursorPaint.setStrokeWidth(CommonUtils.dp(2));
		cursorPaint.setStyle(Style.STROKE);

		recordPaint = new Paint();
		recordPaint.setAntiAlias(false);
		recordPaint.setDither(false);
		recordPaint.setFilterBitmap(false);
		recordPaint.setARGB(255, 50, 50, 255);
		recordPaint.setStrokeCap(Cap.BUTT);
		// Replaced by ROW_HEIGHT once setChannelCount gets a positive count.
		recordPaint.setStrokeWidth(CommonUtils.dp(1));
		recordPaint.setStyle(Style.STROKE);

		eventPaint = new Paint();
		eventPaint.setAntiAlias(false);
		eventPaint.setDither(false);
		eventPaint.setFilterBitmap(false);
		eventPaint.setARGB(255, 255, 50, 50);
		eventPaint.setStrokeCap(Cap.BUTT);
		eventPaint.setStrokeWidth(CommonUtils.dp(1));
		eventPaint.setStyle(Style.STROKE);

		splitPaint = new Paint();
		splitPaint.setAntiAlias(false);
		splitPaint.setDither(false);
		splitPaint.setFilterBitmap(false);
		splitPaint.setARGB(255, 200, 200, 200);
		splitPaint.setStrokeCap(Cap.SQUARE);
		splitPaint.setStrokeWidth(1);
		splitPaint.setStyle(Style.STROKE);

		hourTextPaint = new Paint();
		hourTextPaint.setAntiAlias(true);
		hourTextPaint.setDither(true);
		hourTextPaint.setARGB(255, 200, 200, 200);
		hourTextPaint.setTextAlign(Align.CENTER);
		hourTextPaint.setTextSize(CommonUtils.dp(10));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int width = right - left;
		halfWidth = width / 2;
		screenWidth = width;
		screenHeight = bottom - top;

		// Runs after the width update; before the first layout screenWidth is 0 and the factors
		// stay at 1.0.
		calculateConverter();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clears to transparent so the dim rectangle alone forms the background.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawRect(0, 0, screenWidth, screenHeight, dimmedPaint);

		// One inertial step per frame, done before drawing so this frame shows the new position.
		if (velocity != 0) {
			inertialScroll();
		}

		// Only the backdrop is drawn until setChannelCount gives a positive row count; every
		// channel shares the same two rows, events above and records below.
		if (rowCount > 0) {
			drawGraph(canvas, eventData, eventPaint, ROW_OFFSET);
			drawGraph(canvas, recordData, recordPaint, ROW_OFFSET + ROW_HEIGHT);
			drawSplitLines(canvas);
			drawCursor(canvas);
		}

		// Requesting another frame while touched or coasting is what drives inertialScroll; once
		// velocity is 0 and the finger is up, drawing waits for another invalidate.
		if (isTouched || velocity != 0) {
			invalidate();
		}
	}

	private void drawSplitLines(Canvas canvas) {
		final float vPadding = CommonUtils.dp(8);
		final float hPadding = CommonUtils.dp(10);
		float xPadding = 0;

		// In fixed mode position maps to the center, so each x is shifted right by halfWidth.
		if (isFixedCursor) {
			xPadding = halfWidth;
		}

		// vPadding is the label baseline y and hPadding the y where each grid line starts, below
		// the labels.
		if (is24hType) {
			draw24hSplitLines(canvas, vPadding, hPadding, xPadding);
		} else {
			draw12hSplitLines(canvas, vPadding, hPadding, xPadding);
		}
	}

	public void setTimestampType(boolean type) {
		is24hType = type;
	}

	/**
	 * Grid lines sit at fixed times of day and only those with 0 < x < screenWidth are drawn;
	 * wider spans get sparser labels, e.g. above 12 hours a line every hour but labels only at
	 * 03:00, 06:00 up to 21:00.
	 */
	private void draw24hSplitLines(Canvas canvas, float vPadding, float hPadding, float xPadding) {
		if (timeScale > 43200000) { // 12 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 3 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 28800000) { // 8 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 2 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 21600000) { // 6 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
				}
			}
		} else if (timeScale > 10800000) { // 3 hour
			// Half-hour steps: half / 2 is the hour, and only whole hours (even half) get a label.
			for (int half = 1; half < 48; half++) {
				float x = pixelByMs(half * 30 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (half % 2 == 0) {
						canvas.drawText(getTimestamp(half / 2, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else { // 3 hour 이하
			// Ten-minute steps (143 lines); every third is labelled with tenMin / 6 as hour and
			// tenMin % 6 as the minute tens digit, e.g. tenMin 15 gives 02:30.
			for (int tenMin = 1; tenMin < 144; tenMin++) {
				float x = pixelByMs(tenMin * 10 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (tenMin % 3 == 0) {
						canvas.drawText(getTimestamp(tenMin / 6, tenMin % 6), x, vPadding, hourTextPaint);
					}
				}
			}
		}
	}

	/**
	 * Same layout as draw24hSplitLines with an extra 4-hour band and sparser labels; above 12
	 * hours only hours 6, 12 and 18 are labelled.
	 */
	private void draw12hSplitLines(Canvas canvas, float vPadding, float hPadding, float xPadding) {
		if (timeScale > 43200000) { // 12 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 6 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 28800000) { // 8 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 4 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 21600000) { // 6 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 3 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 14400000) { // 4 hour
			for (int hour = 1; hour < 24; hour++) {
				float x = pixelByMs(hour * 60 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (hour % 2 == 0) {
						canvas.drawText(getTimestamp(hour, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else if (timeScale > 7200000) { // 2 hour
			// Half-hour grid here covers spans over 2 and up to 4 hours.
			for (int half = 1; half < 48; half++) {
				float x = pixelByMs(half * 30 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (half % 2 == 0) {
						canvas.drawText(getTimestamp(half / 2, 0), x, vPadding, hourTextPaint);
					}
				}
			}
		} else { // 2 hour 이하
			for (int tenMin = 1; tenMin < 144; tenMin++) {
				float x = pixelByMs(tenMin * 10 * 60 * 1000) + xPadding;
				if (0 < x && x < screenWidth) {
					canvas.drawLine(x, hPadding, x, screenHeight, splitPaint);
					if (tenMin % 3 == 0) {
						canvas.drawText(getTimestamp(tenMin / 6, tenMin % 6), x, vPadding, hourTextPaint);
					}
				}
			}
		}
	}

	/**
	 * min is a tens digit that the %d0 pattern turns into minutes, so min 3 prints as 30; in
	 * 12-hour form hour 0 shows as AM 12 and hour 13 as PM 01.
	 */
	private String getTimestamp(int hour, int min) {
		if (is24hType) {
			return String.format(Locale.getDefault(), "%02d:%d0", hour, min);
		} else {
			if (hour == 0) {
				return String.format(Locale.getDefault(), "AM 12:%d0", min);
			} else if (hour < 12) {
				return String.format(Locale.getDefault(), "AM %02d:%d0", hour, min);
			} else if (hour == 12) {
				return String.format(Locale.getDefault(), "PM 12:%d0", min);
			} else {
				return String.format(Locale.getDefault(), "PM %02d:%d0", (hour - 12), min);
			}
		}
	}

	private void drawGraph(Canvas canvas, long[][] data, Paint paint, float y) {
		float xPadding = 0;

		// 현재 시간을 중앙에 고정
		if (isFixedCursor) {
			xPadding = halfWidth;
		}

		for (int i = 0; i < rowCount; i++) {

			// visibleChannel 5 (binary 101), for example, draws rows 0 and 2 only.
			if (data[i] == null || data[i].length == 0 || (visibleChannel & (1 << i)) == 0) {
				// no have data or not selected channel
				continue;
			}

			// With an odd array length the last value has no partner and is skipped.
			for (int j = 0; j < data[i].length - 1; j += 2) {
				long start = data[i][j];
				long end = data[i][j + 1];
				if (start == end) {
					end += 60; // 구간이 한 점일 경우 최소 길이로 표시하기 위함
				}
				float xStart = pixelByMs(start) + xPadding;
				float xEnd = pixelByMs(end) + xPadding;
				if (xStart < screenWidth || xEnd > 0) {
					canvas.drawLine(xStart, y, xEnd, y, paint);
				}
			}
		}
	}

	private void drawCursor(Canvas canvas) {
		if (isFixedCursor) {
			// 정중앙에 고정되는 커서로 현재위치를 가리킴
			canvas.drawLine(halfWidth, 0, halfWidth, screenHeight, cursorPaint);
		} else if (cursorPosition < TIME_MS_A_DAY) {
			// 이동 가능한 커서. 하루를 넘어서면 화면에 표기하지 않음.
			float x = pixelByMs(cursorPosition);
			canvas.drawLine(x, 0, x, screenHeight, cursorPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps the view receiving the rest of the gesture, so each later event
		// also reaches onTouchDenied.
		if (isAllowSearch == false) {
			if (listener != null) {
				listener.onTouchDenied(event);
			}
			return true;
		}

		// The detector runs first so its onDown/onScroll/onFling callbacks see the flags before
		// this switch resets them on release.
		gestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (listener != null) {
				listener.onTouched(true);
			}
			// A second finger cancels any cursor drag and coasting and resets the pinch baseline.
			if (event.getPointerCount() > 1) {
				isCursorHandling = false;
				isDualTouched = true;
				zoomLength = 0;
				velocity = 0;
			} else {
				isDualTouched = false;
			}

			isTouched = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// One-finger moves are left to the detector's onScroll.
			if (event.getPointerCount() > 1) {
				isDualTouched = true;
				zoom(event);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
			// Each release pushes setPlayTime updates back by WAIT_FOR_UPDATE_INTERVAL.
			waitForUpdate = System.currentTimeMillis() + WAIT_FOR_UPDATE_INTERVAL;

			// 핀치줌을 끝낼 경우 시간변화는 없다
			if (isDualTouched) {
				zoomLength = 0;
			} else if (isCursorHandling && listener != null) {
				listener.onCursorMoved((int) (cursorPosition / 1000));
			}

			// ACTION_POINTER_UP still counts the lifting finger, so it reports at least 2 and
			// sends no onTouched(false); ACTION_UP, with one pointer, does.
			if (listener != null && event.getPointerCount() < 2) {
				listener.onTouched(false);
			}
			isCursorHandling = false;
			isTouched = false;

			// A fixed-mode release without coasting reports the center time now; when coasting,
			// inertialScroll reports it once velocity reaches 0.
			if (listener != null && velocity == 0 && isFixedCursor) {
				listener.onCursorMoved((int) (position / 1000));
			}
			break;
		}

		invalidate();
		return true;
	}

	private void zoom(MotionEvent ev) {
		final float center = (ev.getX(0) + ev.getX(1)) * 0.5f;
		final float dX = ev.getX(0) - ev.getX(1);
		final float dY = ev.getY(0) - ev.getY(1);
		final float length = (float) Math.sqrt(dX * dX + dY * dY);
		// Base step is ms per pixel at the one-day span, times the change in finger distance;
		// width 1080 gives 80,000, and fingers spreading 10 px give -800,000, cutting timeScale by
		// about 13 minutes.
		long scale = TIME_MS_A_DAY / screenWidth;
		if (zoomLength != 0) {
			// The (long) cast drops fractions, so a change under 1 px does not zoom, though
			// zoomLength still moves to the new distance.
			scale *= (long) (zoomLength - length);
			// Zooming about x = 0 leaves position, the fixed-mode center time, unchanged.
			if (isFixedCursor) {
				scaleBy(scale, 0);
			} else {
				scaleBy(scale, center);
			}
		}
		zoomLength = length;
	}

	private void scaleBy(long scale, float center) {
		scaleTo(scale + timeScale, center);
	}

	private void scaleTo(long scale, float center) {
		// Before layout the width is 0 and center / screenWidth has no usable value, so zooming is
		// ignored.
		if (screenWidth == 0) {
			return;
		}

		if (scale < TIME_MS_AN_HOUR) {
			scale = TIME_MS_AN_HOUR;
		} else if (scale > TIME_MS_A_DAY) {
			scale = TIME_MS_A_DAY;
		}

		// Keeps the time under center in place: old 24 h, new 12 h, center at half width moves
		// position 6 h later, and center time stays position + 12 h. Must run before timeScale is
		// overwritten.
		float ratio = center / screenWidth;
		float scaleRange = timeScale - scale;
		position += scaleRange * ratio;

		timeScale = scale;
		calculateConverter();
		checkTransformValidation();
	}

	private void calculateConverter() {
		if (screenWidth != 0) {
			secPerPixel = (float) screenWidth / (float) timeScale;
			pixelPerSec = (float) timeScale / (float) screenWidth;
		}
	}

	private void checkTransformValidation() {
		if (timeScale < TIME_MS_AN_HOUR) {
			timeScale = TIME_MS_AN_HOUR;
		} else if (timeScale > TIME_MS_A_DAY) {
			timeScale = TIME_MS_A_DAY;
		}

		// Any position clamp also stops coasting, so a fling halts at the edge of the day.
		if (position < 0) {
			position = 0;
			velocity = 0;
		} else if (isFixedCursor) {
			if (position > TIME_MS_A_DAY) {
				position = TIME_MS_A_DAY;
				velocity = 0;
			}
		} else if (position > TIME_MS_A_DAY - timeScale) {
			position = TIME_MS_A_DAY - timeScale;
			velocity = 0;
		}
	}

	private void inertialScroll() {
		// velocity is pixels per frame, scaled by ms per pixel; velocity 10 at 80,000 ms/px moves
		// 800,000 ms this frame.
		position += pixelPerSec * velocity;
		velocity *= brakeRate;

		// 중앙고정 타입은 터치 중에는 감속시키지 않음
		if (isFixedCursor && isTouched) {
			// not decelerate
		} else {
			brakeRate -= DECELERATION;
			if (brakeRate < 0) {
				brakeRate = 0.0f;
			}
		}
		checkTransformValidation();

		// check velocity
		if (velocity < 1 && velocity > -1) {
			// Stopping reopens the wait window and, in fixed mode, reports the final center:
			// onCursorMoved if the finger is up, onCursorHandling while it is held.
			velocity = 0;
			waitForUpdate = System.currentTimeMillis() + WAIT_FOR_UPDATE_INTERVAL;
			if (listener != null && isFixedCursor) {
				if (isTouched == false) {
					listener.onCursorMoved((int) (position / 1000));
				} else {
					listener.onCursorHandling((int) position / 1000);
				}
			}
		} else {
			// While coasting in fixed mode, each frame reports the center time in seconds.
			if (listener != null && isFixedCursor) {
				listener.onCursorHandling((int) position / 1000);
			}
		}
	}

	/**
	 * Inverse of pixelByMs; fixed-mode callers pass x relative to the center, as onSingleTapUp
	 * does by subtracting halfWidth.
	 */
	private long pixelToMs(float v) {
		return (long) (position + v * pixelPerSec);
	}

	/**
	 * x relative to position's spot on screen; timeScale 4 h on 1080 px gives 0.000075 px/ms, so a
	 * time 1 h after position lands 270 px in.
	 */
	private float pixelByMs(long v) {
		return (v - position) * secPerPixel;
	}

	private boolean checkCursorTouched(float point) {
		// Always false in fixed mode, so drags there pan the view.
		if (isFixedCursor) {
			return false;
		}

		boolean ret = false;
		// Hit test in pixels: a touch within CURSOR_TOUCH_SIZE of the cursor line grabs it.
		float cursorX = pixelByMs(cursorPosition);
		long start = pixelToMs(point);

		if (cursorPosition > TIME_MS_A_DAY && start > TIME_MS_A_DAY) {
			// 커서와 터치 위치가 모두 하루를 넘어서면 커서 조작으로 처리
			ret = true;
		} else if (point > cursorX - CURSOR_TOUCH_SIZE && point < cursorX + CURSOR_TOUCH_SIZE) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Entering fixed mode resets the span to 4 hours; pixel factors update on the next
	 * calculateConverter call, such as from layout or setInitialTime.
	 */
	public void setHandlingType(boolean isFixedCursor) {
		this.isFixedCursor = isFixedCursor;
		if (isFixedCursor) {
			timeScale = TimelineView.TIME_MS_AN_HOUR * 4;
		}
	}

	public void setOnTimelineListener(OnTimelineListener listener) {
		this.listener = listener;
	}

	public void setChannelCount(int count) {
		// Counts above 32 are cut down; zero or negative counts leave rows undrawn and make the
		// data setters reject every channel. Stored row data is kept.
		if (count > MAX_ROW_COUNT) {
			Log.w(TAG, count + " channels not support");
			count = MAX_ROW_COUNT;
		}
		float rowHeight = ROW_HEIGHT;
		this.rowCount = count;

		if (rowCount > 0) {
			recordPaint.setStrokeWidth(rowHeight);
			eventPaint.setStrokeWidth(rowHeight);
		}
	}

	/**
	 * Resets data, motion and view start but keeps timeScale, cursorPosition, row count and mode.
	 */
	public void clear() {
		clearRecordEventData();
		velocity = 0.0f;
		position = 0;
		isCursorHandling = false;
		isDualTouched = false;
	}

	/**
	 * Drops every row, including those beyond rowCount.
	 */
	public void clearRecordEventData() {
		for (int i = 0; i < MAX_ROW_COUNT; i++) {
			recordData[i] = null;
			eventData[i] = null;
		}
	}

	/**
	 * @param channel Record set's index
	 * @param datas   pairs of [start time, end time]
	 */
	public void setRecordData(int channel, long... datas) {
		// Channels must be below the current row count, so setChannelCount comes first; rejects
		// are logged only in debug mode.
		if (channel < 0 || channel >= rowCount) {
			if (DebugUtils.isDebugMode) {
				Log.w(TAG, "Invalid record data: ch." + channel);
			}
			return;
		}
		// Keeps the caller's array without copying; a call with no values stores an empty array,
		// which drawGraph skips.
		recordData[channel] = datas;
	}

	/**
	 * @param channel Event set's index
	 * @param datas   pairs of [start time, end time]
	 */
	public void setEventData(int channel, long... datas) {
		if (channel < 0 || channel >= rowCount) {
			if (DebugUtils.isDebugMode) {
				Log.w(TAG, "Invalid event data: ch." + channel);
			}
			return;
		}
		eventData[channel] = datas;
	}

	public void setInitialTime(int hour, int min, int sec) {
		// Time of day to ms since midnight, e.g. 10:30:45 gives 37,845,000.
		long p = hour * TIME_MS_AN_HOUR + min * TIME_MS_A_MINUTE + sec * 1000L;

		// Fixed mode moves the center to the time; otherwise only the cursor moves and the view is
		// not scrolled to it.
		if (isFixedCursor) {
			position = p;
		} else {
			cursorPosition = p;
		}

		calculateConverter();
		// Clamping may still change position, e.g. a fixed-mode time past the end of the day is
		// cut to TIME_MS_A_DAY.
		checkTransformValidation();
	}

	public void setPlayTime(int hour, int min, int sec) {
		long currentTime = System.currentTimeMillis();
		if (currentTime < waitForUpdate) {
			return;
		}

		long p = hour * TIME_MS_AN_HOUR + min * TIME_MS_A_MINUTE + sec * 1000L;
		if (isFixedCursor) {
			// Fixed mode ignores updates while the user holds or the view coasts, so playback does
			// not override a gesture in progress.
			if (velocity == 0 && isTouched == false) {
				position = p;
			} else {
				return;
			}
		} else {
			if (isCursorHandling) {
				return;
			}
			// Shifts the view by the cursor's change so the cursor keeps its screen x: 10:00:00 to
			// 10:00:05 moves position 5,000 ms later; clamping can stop the view while the cursor
			// runs on.
			position += p - cursorPosition;
			cursorPosition = p;
		}

		calculateConverter();
		checkTransformValidation();
	}

	/**
	 * Writes hour, minute and second into time[3..5] and leaves other slots alone, so the array
	 * needs at least six elements; 37,845,000 ms gives 10, 30, 45.
	 */
	public void getPlayTimestamp(int[] time) {
		long timestamp = isFixedCursor ? position : cursorPosition;
		long hour = timestamp / TIME_MS_AN_HOUR;
		timestamp -= hour * TIME_MS_AN_HOUR;
		long minute = timestamp / TIME_MS_A_MINUTE;
		timestamp -= minute * TIME_MS_A_MINUTE;
		long second = timestamp / 1000;
		time[3] = (int) hour;
		time[4] = (int) minute;
		time[5] = (int) second;
	}

	/**
	 * Turns detector callbacks into changes of the view's shared fields; each boolean callback
	 * returns false.
	 */
	private class DragGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch while coasting only stops it; otherwise a single-finger touch checks whether
			// it grabbed the cursor.
			if (velocity != 0) {
				isStopTouch = true; // 동작중 정지했을경우 탭 이벤트를 받지 않음
				velocity = 0;
			} else if (isDualTouched == false) {
				isStopTouch = false;
				isCursorHandling = checkCursorTouched(e.getX());
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap seeks: fixed mode makes the tapped time the new center, otherwise the cursor
			// jumps to it; setPlayTime is held off either way.
			if (!isStopTouch) {
				waitForUpdate = System.currentTimeMillis() + WAIT_FOR_UPDATE_INTERVAL;
				if (isFixedCursor) {
					position = pixelToMs(e.getX() - halfWidth);
					if (listener != null) listener.onCursorMoved((int) (position / 1000));
				} else {
					cursorPosition = pixelToMs(e.getX());
					if (listener != null) listener.onCursorMoved((int) (cursorPosition / 1000));
				}
				invalidate();
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is last x minus new x, so dragging left gives positive values and moves
			// the view later in time.
			if (isDualTouched) {
				velocity = 0;
			} else if (isCursorHandling) {
				cursorPosition = pixelToMs(e2.getX());
				if (cursorPosition < 0)
					cursorPosition = 0;
				if (cursorPosition >= TIME_MS_A_DAY)
					cursorPosition = TIME_MS_A_DAY - 1;
				if (listener != null) {
					listener.onCursorHandling((int) (cursorPosition / 1000));
				}
			} else if (isFixedCursor) {
				// accel takes the sign of distanceX so the squared term keeps the drag direction;
				// from rest, distanceX 10 gives (10 + 100 × 0.05) × 0.33 = 4.95.
				float accel = 0.05f;

				if (distanceX > 0)
					accel *= 1;
				else
					accel *= -1;

				velocity = (velocity + distanceX + distanceX * distanceX * accel) * 0.33f;
				brakeRate = 1.0f;
			} else {
				// Movable mode doubles the step instead: from rest, distanceX 10 gives 20 × 0.33 =
				// 6.6.
				velocity = (velocity + distanceX + distanceX) * 0.33f;
				brakeRate = 1.0f;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Turns px/s into a per-frame step, sign flipped to match onScroll; a 2,000 px/s fling
			// to the right gives -20, moving earlier in time.
			if (isDualTouched == false && !isCursorHandling) {
				velocity = -velocityX * 0.01f;
			}
			return false;
		}
	}

	/**
	 * Positions are seconds since midnight: onCursorMoved on a seek or release, onCursorHandling
	 * on cursor drags and fixed-mode coasting, onTouched on downs and last lift, onTouchDenied
	 * when isAllowSearch is false.
	 */
	public interface OnTimelineListener {
		void onCursorMoved(final int position);

		void onCursorHandling(final int position);

		void onTouched(boolean isTouched);

		void onTouchDenied(MotionEvent ev);
	}
}

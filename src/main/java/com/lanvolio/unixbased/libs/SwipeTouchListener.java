/*
 * Lets a touched row slide sideways to uncover anchor views, and animates it open or shut on
 * release. The sum of the anchors' widths plus their horizontal margins sets the travel distance.
 * onTouch handles down, move and up itself, while also passing each event to a GestureDetector
 * that reports long presses and confirmed single taps. The static fields are shared by every
 * instance. prevView holds the last dragged view, which is shut when another starts dragging, and
 * isLockSwipe or isIgnoreTouch suspends sliding or all handling.
 */
package com.lanvolio.unixbased.libs;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class SwipeTouchListener implements View.OnTouchListener {
	/**
	 * While set, touches inside the view still update touchView and are consumed, but nothing
	 * moves.
	 */
	public static boolean isLockSwipe = false;
	public static boolean isIgnoreTouch = false;
	public static View prevView = null;
	
	private View touchView = null;
	private boolean isSwiped = false;
	/**
	 * True opens toward negative translation; false opens toward positive.
	 */
	private boolean isToLeft = true;
	private float touchSlop = 0.0f;
	private float startPosX = 0;
	private float adjustDelta = 0;
	private OnSwipedListener listener = null;
	private GestureDetector gestureDetector = null;
	private View[] anchors = null;
		
	// LISTENER
	public interface OnSwipedListener {
		void onSwiped(final View target);
		void onSwiping(final View target, boolean isSwiped);
		void onLongPressed ();
		void onClicked (final View target);
	}
	
	// GESTURE - LONG PRESS / SINGLE TAP
	private class DragGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {return false;}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {return false;}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {return false;}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) { return false;}		
		@Override
		public void onLongPress(MotionEvent e) {
			if (listener != null) listener.onLongPressed();
		}		
	}
	
	private class TapGestureListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are reported only while the translation recorded at the last down was zero.
			if (listener != null && adjustDelta == 0) listener.onClicked(touchView);
			return false;
		}

		@Override		
		public boolean onDoubleTap(MotionEvent e) { return false; }

		@Override		
		public boolean onDoubleTapEvent(MotionEvent e) { return false; }		
	}
	
	public void setAnchorView (final View... anchors) {
		// Passing no anchors clears them, after which onTouch ignores every event; a detector,
		// once made, is kept.
		if (anchors == null || anchors.length < 1) this.anchors = null;
		else this.anchors = anchors;
		
		if (anchors != null && anchors.length > 0) {
			if (this.gestureDetector == null) {
				this.gestureDetector = new GestureDetector (anchors[0].getContext(), new DragGestureListener());
				this.gestureDetector.setOnDoubleTapListener(new TapGestureListener());
			}
		}		
		
		if (this.anchors != null && this.anchors.length > 0) {
			final ViewConfiguration config = ViewConfiguration.get(this.anchors[0].getContext());	        
			this.touchSlop = config.getScaledTouchSlop();
		}
	}
	
	public void setOnSwipedListener (final OnSwipedListener listener) {
		this.listener = listener;		
	}
	
	public void setSwipeDirection (final boolean isToLeft) {
		this.isToLeft = isToLeft;		
	}
	
	public void moveTo(final View target, final boolean isNear) {
		final int transLength = getTranslateLength();
		float transX;
		               
		// isNear picks the left end of the range, -length when swiping left and 0 when swiping
		// right, so moveTo(v, !isToLeft) always shuts the view.
		if ((this.isToLeft && !isNear) || (!this.isToLeft && isNear)) transX = 0;			
		else if (this.isToLeft) transX = -transLength;			
		else transX = transLength;
		               
		final long duration = (long)(Math.abs(transX - target.getTranslationX()) / CommonUtils.density());
		target.animate().translationX(transX).setInterpolator(new DecelerateInterpolator()).setDuration(duration).start();
		
		// Called as the animation starts, not when it ends.
		if (this.listener!= null) listener.onSwiped(target);
	}
	
	private void checkFling(final View target) {
		final float value = target.getTranslationX();
		final float delta = value - this.adjustDelta;
		// Integer division: 300 px of anchors gives a threshold of 100.
		final int length = getTranslateLength() / 3;  			
		
		// A drag past a third of the length goes in the drag's direction. A shorter drag returns
		// to where it began: starting shut and dragging -50 of 300 leads back to 0.
		if (Math.abs(delta) > length) {			
			moveTo (target, delta < 0);
		} else {
			// With no motion, a view that started open stays open and one that started shut stays
			// shut, in either direction.
			moveTo (target, delta > 0 || (delta == 0 && (this.adjustDelta != 0) == this.isToLeft));
		}
	}
	
	private boolean checkTouchMargin (final View target, final float positionX) {
		// Only x strictly inside (0, width) of the view counts.
		if (positionX <= 0) return false;
		
		final float rightBound = target.getWidth();
		if (positionX >= rightBound) return false;
		
		return true;
	}
	
	private int getTranslateLength () {
		if (this.anchors == null) return 0;
		
		int length = 0;
		for (final View anchor :  this.anchors) {
			// Each anchor's layout params must be MarginLayoutParams, or the cast fails.
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
			length += anchor.getWidth() + (params.leftMargin + params.rightMargin);
		}
		
		return length;
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (this.anchors == null || SwipeTouchListener.isIgnoreTouch) return false;
		
		// Fed before the margin check, so tap and long-press detection sees events that are
		// rejected below.
		if (this.gestureDetector != null) this.gestureDetector.onTouchEvent(event);
		if (!checkTouchMargin(v, event.getX())) return false;
		
		this.touchView = v;
		if (SwipeTouchListener.isLockSwipe) return true;
		
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			this.adjustDelta = v.getTranslationX();
			this.startPosX = event.getRawX();
			this.isSwiped = false;
			break;		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			// A release that never passed the slop shuts the view.
			if (!this.isSwiped)	{
				moveTo (v, !this.isToLeft);
			} else checkFling(v);
			break;
		case MotionEvent.ACTION_MOVE:
			final float value = event.getRawX() - this.startPosX;
			if (Math.abs(value) > this.touchSlop) {
				this.isSwiped = true;
				
				// Starting to drag a different view shuts the previously dragged one.
				if (SwipeTouchListener.prevView != null && SwipeTouchListener.prevView != v) {
					moveTo (SwipeTouchListener.prevView, !this.isToLeft);
				}
				
				SwipeTouchListener.prevView = v;					
				
				final int maxPx = getTranslateLength();
				// With swiping left, length 300, translation 0 at down and a drag of -400, the
				// value clamps to -300.
				float value2 = value + this.adjustDelta;
				
				if (this.isToLeft) {
					// Swipe to Left
					if (value2 > 0) value2 = 0;
					if (value2 < -maxPx) value2 = -maxPx;
				} else {
					// Swipe to Right
					if (value2 < 0) value2 = 0;
					if (value2 > maxPx) value2 = maxPx;
				}

				v.setTranslationX(value2);				
			}
			break;
		}			
		
		// Reported for every handled event, including down and release.
		if (this.listener!= null) listener.onSwiping(v, this.isSwiped);
		return true;
	}
	
	public SwipeTouchListener (final boolean isToLeft, final View... anchors) {
		if (anchors != null && anchors.length > 0) {
			// setAnchorView then finds this detector already present and does not replace it.
			this.gestureDetector = new GestureDetector (anchors[0].getContext(), new DragGestureListener());
			this.gestureDetector.setOnDoubleTapListener(new TapGestureListener());
		}
		
		setAnchorView (anchors);
		setSwipeDirection(isToLeft);
	}
	
	public SwipeTouchListener (final View... anchors) {
		this (true, anchors);
	}
}

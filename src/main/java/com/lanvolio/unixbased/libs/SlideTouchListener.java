/*
 * Drags one target view along a single axis, keeping its translation between 0 and a signed bound,
 * then animates it to one end when the finger lifts or flings. Every touch from onTouch goes to a
 * GestureDetector built in the constructor. Its onDown records the start position and the current
 * translation. Its onScroll clamps the finger delta plus that translation into the range and
 * records each value. Its onFling, or else ACTION_UP/CANCEL in onTouch, picks the end to animate
 * to. A target must be set before any touch is handled.
 */
package com.lanvolio.unixbased.libs;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class SlideTouchListener implements View.OnTouchListener {
	private boolean isVertical = false;
	/**
	 * Stays -1 until a non-null target is set, and while it is -1 every scroll counts as a drag.
	 */
	private float slop = -1;
	private float adjustDelta = 0;
	private float startPos = 0;
	/**
	 * A negative bound slides left or up and a positive one right or down, with the translation
	 * clamped between 0 and this value.
	 */
	private int translateBound = 0;
	/**
	 * addTracking removes only when the list already holds more than this, so up to six values are
	 * kept.
	 */
	private static final int TRACKING_FRAMES = 5;
	
	private final ArrayList<Float> tracker = new ArrayList<Float>();
	private final GestureDetector gesture;
	
	private View target = null;	
	private OnSlideListener listener = null;
	
	//-----------------------------------------
	// LISTENER
	//-----------------------------------------
	public interface OnSlideListener {
		void onStarted();
		void onClicked(boolean direction);
	}
	
	public void setOnSlideListener (final OnSlideListener listener) {
		this.listener = listener;		
	}
	
	public void setTranslateBoundary (final int bound) {
		this.translateBound = bound;
	}
	
	public void setSlideTarget (final View target) {
		this.target = target;
		
		if (this.target != null) {
			final ViewConfiguration config = ViewConfiguration.get(this.target.getContext());	        
			this.slop = config.getScaledTouchSlop();
		}
	}
	
	public void setSlideDirection (final boolean isVertical) {
		this.isVertical = isVertical;
	}
	
	//-----------------------------------------
	// FOR USERS
	//-----------------------------------------
	public boolean isNearToZero () {
		if (this.target == null) return false;
		
		final float trans = this.isVertical? this.target.getTranslationY() : this.target.getTranslationX();
		final float bound = this.translateBound * 0.5f;
		
		// True when the translation is on the zero side of half the bound: with bound -300, half
		// is -150, so a translation of -100 is near zero. A bound of 0 always gives false.
		if (bound < 0 && bound < trans) return true;
		if (bound > 0 && bound > trans) return true;		
		
		return false;
	}
	
	//-----------------------------------------
	// VELOCITY
	//-----------------------------------------
	private void addTracking (final float value) {
		if (this.tracker.size() > SlideTouchListener.TRACKING_FRAMES) this.tracker.remove(0);
		this.tracker.add (value);
	}
	
	private void resetTracking () {
		this.tracker.clear ();		
	}
	
	private float computeTracking () {
		// Float.MAX_VALUE marks that no earlier value has been seen yet, so the first entry only
		// seeds prev.
		float prev = Float.MAX_VALUE;
		float v = 0;
		for (final float e : this.tracker) {
			if (prev == Float.MAX_VALUE) {
				prev = e;
				continue;
			}
			
			// The differences add up to last minus first: [10, 20, 35] gives 25, and an empty or
			// one-value list gives 0.
			v += (e - prev);
			prev = e;
		}
		
		return v;
	}
	
	//-----------------------------------------
	// MOVE
	//-----------------------------------------	
	public void smoothMoveToZero (final boolean direction) {
		if (this.target == null) return;
		
		// True animates to 0 and false to the bound.
		final float value = direction? 0.0f : this.translateBound;
		// The duration in milliseconds is the distance divided by CommonUtils.density(): 300 px at
		// density 2 gives 150 ms.
		final long duration = (long)(Math.abs(value - (this.isVertical? this.target.getTranslationY() : this.target.getTranslationX())) / CommonUtils.density());
		final ViewPropertyAnimator animator = this.target.animate().setDuration(duration);
		if (this.isVertical) animator.translationY(value);
		else animator.translationX(value);
		
		animator.start();
	}
	
	//-----------------------------------------
	// GESTURE
	//-----------------------------------------
	public SlideTouchListener (final Context context) {
		this.gesture = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			@Override public void onShowPress(MotionEvent e) {}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null) {
					listener.onClicked(isNearToZero());
				}
				
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
				if (target == null) return true;
				
				// Measured in raw screen coordinates from the down position, so moving the target
				// does not shift the reference.
				final float delta = isVertical? (e2.getRawY() - startPos) : (e2.getRawX() - startPos);
				
				if (Math.abs(delta) > slop) {
					float value = delta + adjustDelta;
					
					// With bound -300, a translation of -100 at down and a delta of -250, the
					// value is -350 and is clamped to -300.
					if (SlideTouchListener.this.translateBound < 0) {
						// Move to left or Top
						if (value > 0) value = 0;
						if (value < SlideTouchListener.this.translateBound) value = SlideTouchListener.this.translateBound;
					} else {
						// Move to Right or bottom
						if (value < 0) value = 0;
						if (value > SlideTouchListener.this.translateBound) value = SlideTouchListener.this.translateBound;
					}
					
					addTracking(value);
					if (isVertical) target.setTranslationY(value);
					else target.setTranslationX(value);
				} else {
					// Inside the slop the target snaps back to its translation at down, and no
					// motion is recorded.
					resetTracking();
					if (isVertical) target.setTranslationY(adjustDelta);
					else target.setTranslationX(adjustDelta);
				}
				
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final float tracking = computeTracking();
				
				// Returning false with no tracked motion lets onTouch fall back to snapping to the
				// nearer end.
				if (tracking == 0) return false;
				// Motion against the bound's sign goes to 0: with bound 300 and tracking -40 the
				// target returns to 0.
				smoothMoveToZero((SlideTouchListener.this.translateBound > 0 && tracking < 0 ) || (SlideTouchListener.this.translateBound < 0 && tracking > 0 ));
				
				return true;
			}
			
			@Override 
			public void onLongPress(MotionEvent e) {}
			
			@Override
			public boolean onDown(MotionEvent e) {
				if (target == null) return true;
				
				if (listener != null) listener.onStarted();
				
				if (isVertical) {
					adjustDelta = target.getTranslationY();
					startPos = e.getRawY();
				} else {
					adjustDelta = target.getTranslationX();
					startPos = e.getRawX();
				}
				
				resetTracking();
				
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (target == null) return false;
		
		if (!this.gesture.onTouchEvent(event)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				final float value = isVertical? target.getTranslationY() : target.getTranslationX();					
				// Compares against the midpoint: with bound 300, a translation of 100 gives -50,
				// so the target returns to 0.
				final float delta = value - SlideTouchListener.this.translateBound * 0.5f;
				smoothMoveToZero((SlideTouchListener.this.translateBound > 0 && delta < 0 ) || (SlideTouchListener.this.translateBound < 0 && delta > 0 ));
				break;
			}
		}
		
		return true;
	}
}

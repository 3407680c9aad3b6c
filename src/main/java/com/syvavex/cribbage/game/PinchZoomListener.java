/*
 * Turns raw touch events into one-finger drag callbacks and single zoom-in or zoom-out callbacks.
 * onTouch passes every event to a ScaleGestureDetector and a VelocityTracker. ACTION_DOWN starts a
 * drag, moves are reported as deltas, and ACTION_UP ends the drag with a halved fling velocity. A
 * pinch that starts within one second of the last ACTION_DOWN first ends the drag; later pinches
 * are refused. The listener is called without a null check, so it must be set before touches
 * arrive.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class PinchZoomListener implements View.OnTouchListener {
	private enum Mode {
		UNDEFINED,
		PAN
	}
	
	private float mX;
	private float mY;
	private ScaleGestureDetector scaleDetector;
	private Mode mode = Mode.UNDEFINED;
	private OnGesturesListener listener;
	/**
	 * Upper bound, in pixels per second, applied when velocities are computed.
	 */
	private final int mScaledMaximumFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private long startTime;
	
	public PinchZoomListener(Context context) {
		mScaledMaximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			//Are we currently zoomed in or out?
			private boolean zoomedIn;
			// Each direction fires at most once until the opposite threshold is crossed, so one
			// long pinch cannot repeat the same zoom.
			private boolean zoomedOut;
			
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				zoomedOut = false;
				zoomedIn = false;
				// Only accepted within 1000 ms of the last ACTION_DOWN; returning false makes the
				// detector ignore this pinch.
				if (System.currentTimeMillis() - startTime < 1000) {
					if (mode == Mode.PAN) {
						mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
						// The drag ends at the pinch focus point, and the tracker is released so
						// the next event obtains a fresh one.
						listener.onDragStoped(detector.getFocusX(), detector.getFocusY(), mVelocityTracker.getXVelocity()*0.5f, mVelocityTracker.getYVelocity()*0.5f);
					}
					mVelocityTracker.recycle();
					mVelocityTracker = null;
					mode = Mode.UNDEFINED;
				} else {
					return false;
				}
				return true;
			}
			
			public boolean onScale(ScaleGestureDetector detector) {
				if (!zoomedIn) {
					// Because onScale returns false, the detector keeps its starting span, so the
					// factor is measured from the pinch start; e.g. fingers spreading from 200 px
					// to 310 px give 1.55, which fires one zoom-in.
					if (detector.getScaleFactor() > 1.5f) {
						zoomedIn = true;
						zoomedOut = false;
						listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
					}
				}
				if (!zoomedOut) {
					if (detector.getScaleFactor() < 0.66f) {
						zoomedOut = true;
						zoomedIn = false;
						listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
					}
				}
				return false;
			}
			
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		});
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		// Masking strips the pointer index, so second-finger down and up events become codes that
		// the switch ignores.
		int actionCode = action & MotionEvent.ACTION_MASK;
		// The detector runs first so that onScaleBegin can end a drag before the switch below sees
		// this event.
		scaleDetector.onTouchEvent(event);
		if (mVelocityTracker == null) {
			// Obtained lazily because it is released on up, cancel and pinch start.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				startTime = System.currentTimeMillis();
				mX = x;
				mY = y;
				mode = Mode.PAN;
				listener.onDragStarted(x, y);
				break;
			case MotionEvent.ACTION_UP: 
				if (mode == Mode.PAN) {
					mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
					// Velocity is in pixels per second and is halved before reporting.
					listener.onDragStoped(x, y, mVelocityTracker.getXVelocity()*0.5f, mVelocityTracker.getYVelocity()*0.5f);
					
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mode = Mode.UNDEFINED;
			// ACTION_UP falls through to here; with the mode already cleared it only records the
			// last position.
			case MotionEvent.ACTION_MOVE:
				// These are deltas from the previous event, not from the initial touch.
				final float dx = (x - mX);
				final float dy = (y - mY);
				if (mode == Mode.PAN) {
					listener.onDragMoved(dx, dy);
				}
				mX = x;
				mY = y;
				break;			
			case MotionEvent.ACTION_CANCEL:
				if (mode == Mode.PAN) {
					listener.onDragCancelled();
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mode = Mode.UNDEFINED;
				break;
		}
		// Every event is consumed, so the view never gets its own touch handling.
		return true;
	}

	public OnGesturesListener getListener() {
		return listener;
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}
	
	public interface OnGesturesListener {
		public void onDragStarted(float x, float y);
		public void onDragStoped(float x, float y, float velX, float velY);
		public void onDragCancelled();
		public void onDragMoved(float x, float y);
		public void onZoomIn(float x, float y);
		public void onZoomOut(float x, float y);
	}
}

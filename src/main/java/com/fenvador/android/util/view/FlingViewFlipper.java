/*
 * A ViewFlipper that reports flings and single taps on itself to a FlingListener. All touch events
 * go to a GestureDetector that calls back into this view. onTouchEvent returns true, so the whole
 * gesture arrives. onFling chooses the dominant axis and direction, and onSingleTapUp forwards
 * taps; nothing here changes the displayed child.
 */
package com.fenvador.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class FlingViewFlipper extends ViewFlipper implements GestureDetector.OnGestureListener {
	private int debug = 0;
	private FlingListener flingListener = null;
	private GestureDetector gestureDetector = new GestureDetector(this);

	public FlingViewFlipper(Context context) {
		super(context);
	}

	public FlingViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlingListener(FlingListener flingListener) {
		this.flingListener = flingListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (debug > 3) {
			Log.v("HOGE", "onTouchEvent(" + event + ")");
		}
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		if (debug > 3) {
			Log.v("HOGE", "onDown(" + event + ")");
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		if (debug > 3) {
			Log.v("HOGE", "onFling(" + velocityX + ", " + velocityY + ")");
		}
		if (flingListener == null) {
			return false;
		}
		// Horizontal only when its speed is strictly larger. For example, vx 500 and vy -900 give
		// flingToTop, and equal speeds go vertical.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX > 0) {
				// ToRight
				flingListener.flingToRight(this);
			} else {
				// ToLeft
				flingListener.flingToLeft(this);
			}
		} else {
			if (velocityY > 0) {
				// ToBottom
				flingListener.flingToBottom(this);
			} else {
				// ToTop
				flingListener.flingToTop(this);
			}
		}
		// Unlike the case with no listener, a dispatched fling is reported as consumed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (debug > 3) {
			Log.v("HOGE", "onLongPress(" + event + ")");
		}
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		if (debug > 3) {
			Log.v("HOGE", "onScroll(" + event1 + ")");
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		if (debug > 3) {
			Log.v("HOGE", "onShowPress(" + event + ")");
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (debug > 3) {
			Log.v("HOGE", "onSingleTapUp(" + event + ")");
		}
		// Taps are forwarded only when a listener is set, and the result stays unconsumed.
		if (flingListener != null) {
			flingListener.onSingleTapUp(this);
		}
		return false;
	}
}

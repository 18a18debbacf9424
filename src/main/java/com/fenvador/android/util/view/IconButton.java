/*
 * Draws one of four bitmaps at the view's top-left corner according to state. setIcon stores a
 * bitmap per state code. Touch switches state between pressed and normal and invalidates, and
 * onDraw picks the bitmap for the current state.
 */
package com.fenvador.android.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IconButton extends View {
	public static final int state_pressed = 1;
	public static final int state_normal = 2;
	public static final int state_enabled = 3;
	public static final int state_disabled = 4;

	Context mContext;
	/**
	 * Touch handling moves it only between state_pressed and state_normal; state_enabled and
	 * state_disabled are reached only by assigning this field directly.
	 */
	int state = state_normal;

	Bitmap normalBitmap;
	Bitmap pressedBitmap;
	Bitmap enabledBitmap;
	Bitmap disabledBitmap;

	public IconButton(Context context) {
		super(context);
		init(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}

	/**
	 * Codes other than the four constants are ignored. Null is stored as given and leaves that
	 * state blank.
	 */
	public void setIcon(int state, Bitmap bitmap) {
		switch (state) {
		case state_normal:
			normalBitmap = bitmap;
			break;
		case state_pressed:
			pressedBitmap = bitmap;
			break;
		case state_enabled:
			enabledBitmap = bitmap;
			break;
		case state_disabled:
			disabledBitmap = bitmap;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Compares the raw action, so only single-pointer DOWN, UP and CANCEL change state; every
		// event is consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			state = state_pressed;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			state = state_normal;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Bitmap bmp = null;
		switch (state) {
		case state_pressed:
			bmp = pressedBitmap;
			break;
		case state_normal:
			bmp = normalBitmap;
			break;
		case state_enabled:
			bmp = enabledBitmap;
			break;
		case state_disabled:
			bmp = disabledBitmap;
			break;
		}
		// Drawn unscaled at (0, 0); a missing bitmap leaves the view empty.
		if (bmp != null) {
			canvas.drawBitmap(bmp, 0f, 0f, null);
		}
	}

	@Override
	public boolean isInEditMode() {
		return true;
	}
}

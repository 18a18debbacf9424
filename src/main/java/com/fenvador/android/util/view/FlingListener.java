/*
 * Receives gesture results from the fling views: a single tap and the four fling directions, each
 * with the view that saw it.
 */
package com.fenvador.android.util.view;

import android.view.View;

public interface FlingListener {
	public void onSingleTapUp(View gesturedView);

	public void flingToTop(View gesturedView);

	public void flingToRight(View gesturedView);

	public void flingToLeft(View gesturedView);

	public void flingToBottom(View gesturedView);
}

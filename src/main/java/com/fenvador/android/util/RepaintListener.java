/*
 * One-method callback for an object that can be asked to repaint.
 */
package com.fenvador.android.util;

public interface RepaintListener {
	public void repaint();
}

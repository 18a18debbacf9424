// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * The area the data is drawn in and the zoom/pan matrix applied to it. The matrix never zooms out
 * beyond the whole data nor pans past its edges.
 */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();
    private final Matrix matrixTouch = new Matrix();
    private final float[] values = new float[9];

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentLeft() {
        return contentRect.left;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentRight() {
        return contentRect.right;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    public float contentWidth() {
        return contentRect.width();
    }

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }

    public float getScaleX() {
        return value(Matrix.MSCALE_X);
    }

    public float getScaleY() {
        return value(Matrix.MSCALE_Y);
    }

    public float getTransX() {
        return value(Matrix.MTRANS_X);
    }

    public float getTransY() {
        return value(Matrix.MTRANS_Y);
    }

    private float value(int index) {
        matrixTouch.getValues(values);
        return values[index];
    }

    /** Takes over newMatrix, kept within the limits, and redraws chart when asked. */
    public void refresh(Matrix newMatrix, View chart, boolean invalidate) {
        matrixTouch.set(newMatrix);
        limit();
        if (invalidate) {
            chart.invalidate();
        }
    }

    /** At least the whole content stays covered: scale 1 or more, no gap at either edge. */
    private void limit() {
        matrixTouch.getValues(values);
        float sx = Math.max(1f, values[Matrix.MSCALE_X]);
        float sy = Math.max(1f, values[Matrix.MSCALE_Y]);
        values[Matrix.MSCALE_X] = sx;
        values[Matrix.MSCALE_Y] = sy;
        values[Matrix.MTRANS_X] = clamp(values[Matrix.MTRANS_X], contentRect.right * (1 - sx), contentRect.left * (1 - sx));
        values[Matrix.MTRANS_Y] = clamp(values[Matrix.MTRANS_Y], contentRect.bottom * (1 - sy), contentRect.top * (1 - sy));
        matrixTouch.setValues(values);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

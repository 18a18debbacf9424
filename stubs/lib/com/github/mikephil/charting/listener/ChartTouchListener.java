// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;

/**
 * Touch handling of a chart: a tap selects a point, pinching zooms, dragging pans while zoomed in,
 * and every gesture is passed on to the chart's OnChartGestureListener.
 */
public class ChartTouchListener implements View.OnTouchListener {
    /** The kind of gesture last performed. */
    public enum ChartGesture {
        /**
         * This stub's enum lacks the X_ZOOM, Y_ZOOM and ROTATE values that MPAndroidChart's
         * ChartGesture has.
         */
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private final BarLineChartBase<?> chart;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private MotionEvent current;

    public ChartTouchListener(BarLineChartBase<?> chart) {
        this.chart = chart;
        gestureDetector = new GestureDetector(chart.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartSingleTapped(e);
                }
                // The stub highlights on every tap, while MPAndroidChart skips this when
                // highlighting per tap is turned off.
                ChartTouchListener.this.chart.performTapHighlight(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only the listener is told here, while MPAndroidChart by default zooms in around
                // the tapped point on a double tap.
                lastGesture = ChartGesture.DOUBLE_TAP;
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // When not zoomed, the stub ignores the drag, while MPAndroidChart by default
                // moves the highlight along with the finger.
                if (scaleDetector.isInProgress() || !isZoomed()) {
                    return false;
                }
                lastGesture = ChartGesture.DRAG;
                Matrix m = new Matrix(ChartTouchListener.this.chart.getViewPortHandler().getMatrixTouch());
                m.postTranslate(-distanceX, -distanceY);
                ChartTouchListener.this.chart.getViewPortHandler().refresh(m, ChartTouchListener.this.chart, true);
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartTranslate(e2, -distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(chart.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                lastGesture = ChartGesture.PINCH_ZOOM;
                float factor = detector.getScaleFactor();
                Matrix m = new Matrix(ChartTouchListener.this.chart.getViewPortHandler().getMatrixTouch());
                // Both axes always scale by the same factor, while MPAndroidChart honours the
                // chart's per-axis scale and pinch-zoom settings.
                m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                ChartTouchListener.this.chart.getViewPortHandler().refresh(m, ChartTouchListener.this.chart, true);
                OnChartGestureListener l = listener();
                if (l != null) {
                    l.onChartScale(current, factor, factor);
                }
                return true;
            }
        });
    }

    private OnChartGestureListener listener() {
        return chart.getOnChartGestureListener();
    }

    private boolean isZoomed() {
        return chart.getViewPortHandler().getScaleX() > 1f || chart.getViewPortHandler().getScaleY() > 1f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        current = event;
        OnChartGestureListener l = listener();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (l != null) {
                l.onChartGestureStart(event, lastGesture);
            }
        }
        // While zoomed in, a drag pans the chart instead of scrolling the screen around it.
        if (v.getParent() != null && (isZoomed() || event.getPointerCount() > 1)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (l != null) {
                l.onChartGestureEnd(event, lastGesture);
            }
        }
        return true;
    }
}

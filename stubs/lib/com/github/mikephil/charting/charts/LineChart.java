// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;

/** Draws each data set as a line (straight or stepped), with optional fill, circles and values. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float fillBase = (float) getPixelForValues(0f,
                Math.max(axisLeft.getAxisMinimum(), Math.min(axisLeft.getAxisMaximum(), 0f))).y;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] pts = new float[count * 2];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                pts[2 * i] = e.getX();
                pts[2 * i + 1] = e.getY();
            }
            valuesToPixels(pts);
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 1; i < count; i++) {
                if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(pts[2 * i], pts[2 * i - 1]);
                }
                path.lineTo(pts[2 * i], pts[2 * i + 1]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(pts[2 * count - 2], fillBase);
                fill.lineTo(pts[0], fillBase);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                // Circles are drawn solid with no hole, unlike the library, whose line data sets
                // draw a hole inside each circle by default.
                for (int i = 0; i < count; i++) {
                    canvas.drawCircle(pts[2 * i], pts[2 * i + 1], set.getCircleRadius() * density, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                for (int i = 0; i < count; i++) {
                    drawValue(canvas, set, set.getEntryForIndex(i), pts[2 * i], pts[2 * i + 1]);
                }
            }
        }
    }

    /** A vertical line through the point, and a horizontal one when the set asks for it. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h) {
        ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        Entry e = data.getEntryForHighlight(h);
        if (set == null || e == null) {
            return;
        }
        MPPointD p = getPixelForValues(e.getX(), e.getY());
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getHighLightColor());
        paint.setStrokeWidth(set.getHighlightLineWidth() * density);
        // The vertical line is always drawn here, whereas the library lets a data set switch the
        // vertical line off, as it can the horizontal one.
        canvas.drawLine((float) p.x, viewPortHandler.contentTop(), (float) p.x, viewPortHandler.contentBottom(), paint);
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(viewPortHandler.contentLeft(), (float) p.y, viewPortHandler.contentRight(), (float) p.y, paint);
        }
    }
}

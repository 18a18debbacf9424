// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** Draws each entry as a bar from zero to its value, centred on its x. */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** x leaves room for half a bar at both ends; y always includes zero, padded on the data's side. */
    @Override
    protected void calcAxisRanges() {
        float half = data.getBarWidth() / 2f;
        xAxis.calculate(data.getXMin() - half, data.getXMax() + half, 0f, 0f);
        float min = Math.min(0f, data.getYMin());
        float max = Math.max(0f, data.getYMax());
        axisLeft.calculate(min, max, min < 0 ? 0.1f : 0f, max > 0 ? 0.1f : 0f);
        axisRight.calculate(min, max, min < 0 ? 0.1f : 0f, max > 0 ? 0.1f : 0f);
    }

    private float[] barRect(Entry e) {
        float half = data.getBarWidth() / 2f;
        float[] pts = {e.getX() - half, Math.max(0f, e.getY()), e.getX() + half, Math.min(0f, e.getY())};
        valuesToPixels(pts);
        return pts;
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] r = barRect(e);
                paint.setColor(set.getColor(i));
                canvas.drawRect(r[0], r[1], r[2], r[3], paint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e, (r[0] + r[2]) / 2f, r[1]);
                }
            }
        }
    }

    /** Darkens the highlighted bar. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h) {
        Entry e = data.getEntryForHighlight(h);
        if (e == null) {
            return;
        }
        float[] r = barRect(e);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(120, 0, 0, 0));
        canvas.drawRect(r[0], r[1], r[2], r[3], paint);
    }
}

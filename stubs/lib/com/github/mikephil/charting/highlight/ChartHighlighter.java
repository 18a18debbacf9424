// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;
import java.util.List;

/** Finds the point a tap at pixel (x, y) selects. */
public class ChartHighlighter<T extends BarLineChartBase<?>> {
    protected final T chart;

    public ChartHighlighter(T chart) {
        this.chart = chart;
    }

    /** The highlight for a tap at pixel (x, y), or null when nothing is there. */
    public Highlight getHighlight(float x, float y) {
        MPPointD value = chart.getValuesByTouchPoint(x, y, YAxis.AxisDependency.LEFT);
        return getHighlightForX((float) value.x, x, y);
    }

    /** Of the points nearest to xVal in each set, the one drawn closest to pixel y. */
    protected Highlight getHighlightForX(float xVal, float x, float y) {
        Highlight closest = null;
        float distance = Float.MAX_VALUE;
        for (Highlight h : getHighlightsAtXValue(xVal, x, y)) {
            float d = (float) Math.abs(chart.getPixelForValues(h.getX(), h.getY()).y - y);
            if (d < distance) {
                distance = d;
                closest = h;
            }
        }
        return closest;
    }

    /** For each data set, a highlight of its point whose x lies nearest to xVal. */
    protected List<Highlight> getHighlightsAtXValue(float xVal, float x, float y) {
        List<Highlight> highlights = new ArrayList<>();
        ChartData<?> data = chart.getData();
        if (data == null) {
            return highlights;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            Entry e = set.getEntryForXValue(xVal);
            if (e != null) {
                highlights.add(new Highlight(e.getX(), e.getY(), i));
            }
        }
        return highlights;
    }
}

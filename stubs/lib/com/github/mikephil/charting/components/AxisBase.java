// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Range, labels, grid and limit lines of one axis. */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private boolean granularityEnabled = false;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean customMin = false;
    private boolean customMax = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter set by the app, else one that prints the plain number. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
                }
            };
        }
        return valueFormatter;
    }

    /** With granularity on, labels fall on whole numbers only. */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels run from the axis minimum to its maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    /** The minimum follows the data again. */
    public void resetAxisMinimum() {
        customMin = false;
    }

    /** The maximum follows the data again. */
    public void resetAxisMaximum() {
        customMax = false;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * Sets the range from the data where the app set no fixed limit, padding the free ends by the
     * given fractions of the data's span.
     */
    public void calculate(float dataMin, float dataMax, float spaceMin, float spaceMax) {
        float span = dataMax - dataMin;
        if (!customMin) {
            axisMinimum = dataMin - span * spaceMin;
        }
        if (!customMax) {
            axisMaximum = dataMax + span * spaceMax;
        }
        if (axisMaximum == axisMinimum) {
            if (!customMax) {
                axisMaximum += 1f;
            } else if (!customMin) {
                axisMinimum -= 1f;
            }
        }
    }

    /** Positions of the labels shown between from and to. */
    public float[] getLabelPositions(float from, float to) {
        float range = to - from;
        if (!(range > 0)) {
            return new float[]{from};
        }
        if (forceLabels) {
            float[] positions = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                positions[i] = from + range * i / (labelCount - 1);
            }
            return positions;
        }
        double step = niceStep(range / (labelCount - 1));
        if (granularityEnabled && step < 1) {
            step = 1;
        }
        double first = Math.ceil(from / step) * step;
        int count = (int) Math.floor((to - first) / step + 1e-6) + 1;
        float[] positions = new float[Math.max(count, 0)];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = (float) (first + i * step);
        }
        return positions;
    }

    /** The step of 1, 2 or 5 times a power of ten at or above raw. */
    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        if (residual > 5) {
            return 10 * magnitude;
        } else if (residual > 2) {
            return 5 * magnitude;
        } else if (residual > 1) {
            return 2 * magnitude;
        }
        return magnitude;
    }
}

// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart with an x axis, a left and a right y axis and a legend. It keeps its data, maps values
 * into its content area through the zoom/pan matrix of its ViewPortHandler and draws axes, limit
 * lines, data, highlights and legend plainly.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    protected T data;
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Legend legend = new Legend();
    private Description description = new Description();
    /**
     * Every chart here starts with a plain ChartHighlighter, unlike MPAndroidChart's BarChart,
     * which installs a BarHighlighter by default; a bar chart in this stub uses the generic
     * highlighter unless setHighlighter is called.
     */
    private ChartHighlighter<?> highlighter = new ChartHighlighter<>(this);
    protected Highlight[] highlights;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private final ChartTouchListener touchListener;
    private boolean touchEnabled = true;
    private String noDataText = "No chart data available.";
    private boolean logEnabled = false;

    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, context.getResources().getDisplayMetrics()));
        textPaint.setColor(Color.BLACK);
        touchListener = new ChartTouchListener(this);
    }

    // ---- data

    public void setData(T data) {
        this.data = data;
        highlights = null;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data and the highlights. */
    public void clear() {
        data = null;
        highlights = null;
        invalidate();
    }

    /** Recomputes the data's min/max, the axis ranges and the legend after the data changed. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        data.calcMinMax();
        calcAxisRanges();
        List<LegendEntry> entries = new ArrayList<>();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            // This stub splits a bar set into stack labels whenever getStackLabels is non-null,
            // and otherwise adds one entry per set with its first colour. MPAndroidChart only
            // splits a bar set when it is stacked, and then adds a final entry carrying the set
            // label. For other sets it adds one entry per colour, with the label on the last one.
            String[] stackLabels = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stackLabels != null) {
                for (int k = 0; k < stackLabels.length; k++) {
                    entries.add(new LegendEntry(stackLabels[k], set.getColor(k)));
                }
            } else {
                entries.add(new LegendEntry(set.getLabel(), set.getColor()));
            }
        }
        legend.setComputedEntries(entries.toArray(new LegendEntry[0]));
        if (logEnabled) {
            Log.i("Chart", "x " + xAxis.getAxisMinimum() + " - " + xAxis.getAxisMaximum()
                    + ", y " + axisLeft.getAxisMinimum() + " - " + axisLeft.getAxisMaximum());
        }
    }

    /** Axis ranges from the data: x as it is, y padded by a tenth of its span at both ends. */
    protected void calcAxisRanges() {
        xAxis.calculate(data.getXMin(), data.getXMax(), 0f, 0f);
        axisLeft.calculate(data.getYMin(), data.getYMax(), 0.1f, 0.1f);
        axisRight.calculate(data.getYMin(), data.getYMax(), 0.1f, 0.1f);
    }

    public float getYMin() {
        return data == null ? 0f : data.getYMin();
    }

    public float getYMax() {
        return data == null ? 0f : data.getYMax();
    }

    // ---- components and settings

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Null hides the description. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        if (description == null) {
            description = new Description();
            description.setEnabled(false);
        }
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlighter(ChartHighlighter<?> highlighter) {
        this.highlighter = highlighter;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    // ---- highlights

    /** Highlights the point of the set at dataSetIndex nearest to x and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        IDataSet<? extends Entry> set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        Entry e = set == null ? null : set.getEntryForXValue(x);
        if (e == null) {
            select(null, null);
        } else {
            select(new Highlight(e.getX(), e.getY(), dataSetIndex), e);
        }
    }

    /** Shows exactly these highlights (null: none); the listener is not told. */
    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    /** A tap at pixel (x, y): selects the point there, or clears the selection when tapped again. */
    public void performTapHighlight(float x, float y) {
        if (data == null) {
            return;
        }
        Highlight h = highlighter.getHighlight(x, y);
        if (h == null || (highlights != null && highlights.length > 0 && h.equalTo(highlights[0]))) {
            select(null, null);
        } else {
            select(h, data.getEntryForHighlight(h));
        }
    }

    private void select(Highlight h, Entry e) {
        highlights = h == null ? null : new Highlight[]{h};
        invalidate();
        if (selectionListener != null) {
            if (h == null || e == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, h);
            }
        }
    }

    // ---- zoom and pan

    /** Zooms in by 1.4 around the centre of the content. */
    public void zoomIn() {
        RectF c = viewPortHandler.getContentRect();
        zoom(1.4f, 1.4f, c.centerX(), c.centerY());
    }

    /** Zooms by the factors around pixel (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        Matrix m = new Matrix(viewPortHandler.getMatrixTouch());
        m.postScale(scaleX, scaleY, x, y);
        viewPortHandler.refresh(m, this, true);
    }

    /** Back to the whole data, no zoom. */
    public void fitScreen() {
        viewPortHandler.refresh(new Matrix(), this, true);
    }

    /** Pans so that xValue is at the left edge and yValue in the middle. */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        // The axis argument is ignored here: yValue is mapped against the left axis only, and the
        // pan is applied at once. In MPAndroidChart the given axis's transformer is used, and the
        // move runs as a viewport job that waits until the chart has its dimensions.
        float[] values = new float[9];
        Matrix m = new Matrix(viewPortHandler.getMatrixTouch());
        m.getValues(values);
        RectF c = viewPortHandler.getContentRect();
        float[] base = {xValue, yValue};
        valuesToBasePixels(base);
        values[Matrix.MTRANS_X] = c.left - values[Matrix.MSCALE_X] * base[0];
        values[Matrix.MTRANS_Y] = c.centerY() - values[Matrix.MSCALE_Y] * base[1];
        m.setValues(values);
        viewPortHandler.refresh(m, this, true);
    }

    /** Pans so that xValue is at the left edge. */
    public void moveViewToX(float xValue) {
        float[] values = new float[9];
        Matrix m = new Matrix(viewPortHandler.getMatrixTouch());
        m.getValues(values);
        float[] base = {xValue, 0f};
        valuesToBasePixels(base);
        values[Matrix.MTRANS_X] = viewPortHandler.contentLeft() - values[Matrix.MSCALE_X] * base[0];
        m.setValues(values);
        viewPortHandler.refresh(m, this, true);
    }

    /** The lowest x shown at the left edge of the content. */
    public float getLowestVisibleX() {
        if (viewPortHandler.contentWidth() <= 0) {
            return xAxis.getAxisMinimum();
        }
        MPPointD p = getValuesByTouchPoint(viewPortHandler.contentLeft(), viewPortHandler.contentBottom(), YAxis.AxisDependency.LEFT);
        return (float) Math.max(xAxis.getAxisMinimum(), p.x);
    }

    /** The highest x shown at the right edge of the content. */
    public float getHighestVisibleX() {
        if (viewPortHandler.contentWidth() <= 0) {
            return xAxis.getAxisMaximum();
        }
        MPPointD p = getValuesByTouchPoint(viewPortHandler.contentRight(), viewPortHandler.contentBottom(), YAxis.AxisDependency.LEFT);
        return (float) Math.min(xAxis.getAxisMaximum(), p.x);
    }

    // ---- value <-> pixel

    private float xRange() {
        float r = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return r == 0 ? 1f : r;
    }

    private float yRange(YAxis axis) {
        float r = axis.getAxisMaximum() - axis.getAxisMinimum();
        return r == 0 ? 1f : r;
    }

    /** Values to pixels before zoom/pan, in place (x, y pairs). */
    private void valuesToBasePixels(float[] pts) {
        RectF c = viewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = c.left + (pts[i] - xAxis.getAxisMinimum()) / xRange() * c.width();
            pts[i + 1] = c.bottom - (pts[i + 1] - axisLeft.getAxisMinimum()) / yRange(axisLeft) * c.height();
        }
    }

    /** Values to pixels on screen, in place (x, y pairs, read against the left axis). */
    protected void valuesToPixels(float[] pts) {
        valuesToBasePixels(pts);
        viewPortHandler.getMatrixTouch().mapPoints(pts);
    }

    /**
     * MPAndroidChart's version also takes an AxisDependency and maps through that axis's
     * transformer. This stub has no axis parameter and always reads y against the left axis.
     */
    public MPPointD getPixelForValues(float x, float y) {
        float[] pts = {x, y};
        valuesToPixels(pts);
        return new MPPointD(pts[0], pts[1]);
    }

    /** The values at pixel (x, y), read against the given axis. */
    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        YAxis yAxis = axis == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        float[] pts = {x, y};
        Matrix inverse = new Matrix();
        viewPortHandler.getMatrixTouch().invert(inverse);
        inverse.mapPoints(pts);
        RectF c = viewPortHandler.getContentRect();
        double vx = xAxis.getAxisMinimum();
        double vy = yAxis.getAxisMinimum();
        if (c.width() > 0) {
            vx += (pts[0] - c.left) / c.width() * xRange();
        }
        if (c.height() > 0) {
            vy += (c.bottom - pts[1]) / c.height() * yRange(yAxis);
        }
        return new MPPointD(vx, vy);
    }

    // ---- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled or no data, MPAndroidChart's onTouchEvent returns false. This stub
        // returns whatever View.onTouchEvent gives, which can be true for a clickable view.
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        return touchListener.onTouch(this, event);
    }

    // ---- drawing

    /** Sets the content area inside the labels and the legend. */
    protected void calculateOffsets() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float gap = 4f * density;
        float lineHeight = textPaint.getTextSize() * 1.3f;
        float left = gap, top = gap, right = gap, bottom = gap;
        if (legend.isEnabled() && legend.getEntries().length > 0) {
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                top += lineHeight + gap;
            } else {
                bottom += lineHeight + gap;
            }
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += lineHeight;
            } else {
                bottom += lineHeight;
            }
        }
        if (axisLeft.isEnabled()) {
            left += widestLabel(axisLeft) + gap;
        }
        if (axisRight.isEnabled()) {
            right += widestLabel(axisRight) + gap;
        }
        viewPortHandler.getContentRect().set(left, top, getWidth() - right, getHeight() - bottom);
        viewPortHandler.refresh(viewPortHandler.getMatrixTouch(), this, false);
    }

    private float widestLabel(YAxis axis) {
        float widest = 0f;
        ValueFormatter f = axis.getValueFormatter();
        for (float v : axis.getLabelPositions(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            widest = Math.max(widest, textPaint.measureText(f.getFormattedValue(v)));
        }
        return widest;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateOffsets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        calculateOffsets();
        RectF c = viewPortHandler.getContentRect();
        drawXAxis(canvas, c);
        drawYAxis(canvas, c, axisLeft, true);
        drawYAxis(canvas, c, axisRight, false);
        canvas.save();
        canvas.clipRect(c);
        drawData(canvas);
        drawLimitLines(canvas, c);
        if (highlights != null) {
            for (Highlight h : highlights) {
                if (h != null) {
                    drawHighlight(canvas, h);
                }
            }
        }
        canvas.restore();
        drawLegend(canvas, c);
    }

    /** Draws the data sets inside the content area. */
    protected abstract void drawData(Canvas canvas);

    /** Marks one highlighted point. */
    protected abstract void drawHighlight(Canvas canvas, Highlight h);

    /** Draws the y value of e above pixel (x, y) with the set's formatter. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, Entry e, float x, float y) {
        ValueFormatter f = set.getValueFormatter() != null ? set.getValueFormatter() : axisLeft.getValueFormatter();
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(f.getFormattedValue(e.getY()), x, y - 4f * density, textPaint);
    }

    private void drawXAxis(Canvas canvas, RectF c) {
        if (!xAxis.isEnabled()) {
            return;
        }
        ValueFormatter f = xAxis.getValueFormatter();
        boolean top = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float textY = top ? c.top - 4f * density : c.bottom + textPaint.getTextSize() + 2f * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : xAxis.getLabelPositions(getLowestVisibleX(), getHighestVisibleX())) {
            float x = (float) getPixelForValues(v, 0f).x;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
            }
            String label = f.getFormattedValue(v);
            float half = textPaint.measureText(label) / 2f;
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            canvas.drawText(label, x, textY, textPaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            float y = top ? c.top : c.bottom;
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
    }

    private void drawYAxis(Canvas canvas, RectF c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        ValueFormatter f = axis.getValueFormatter();
        float low = (float) getValuesByTouchPoint(c.left, c.bottom, axis.getAxisDependency()).y;
        float high = (float) getValuesByTouchPoint(c.left, c.top, axis.getAxisDependency()).y;
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1f);
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? c.left - 4f * density : c.right + 4f * density;
        for (float v : axis.getLabelPositions(Math.min(low, high), Math.max(low, high))) {
            float y = c.bottom - (v - low) / (high - low == 0 ? 1f : high - low) * c.height();
            if (left && axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(c.left, y, c.right, y, paint);
            }
            canvas.drawText(f.getFormattedValue(v), textX, y + textPaint.getTextSize() / 3f, textPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            float x = left ? c.left : c.right;
            canvas.drawLine(x, c.top, x, c.bottom, paint);
        }
    }

    private void drawLimitLines(Canvas canvas, RectF c) {
        drawLimitLines(canvas, c, xAxis.getLimitLines(), true);
        drawLimitLines(canvas, c, axisLeft.getLimitLines(), false);
    }

    private void drawLimitLines(Canvas canvas, RectF c, List<LimitLine> lines, boolean vertical) {
        for (LimitLine l : lines) {
            if (!l.isEnabled()) {
                continue;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(l.getLineColor());
            paint.setStrokeWidth(l.getLineWidth() * density);
            paint.setPathEffect(l.getDashPathEffect());
            MPPointD p = vertical ? getPixelForValues(l.getLimit(), 0f) : getPixelForValues(0f, l.getLimit());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            if (vertical) {
                canvas.drawLine((float) p.x, c.top, (float) p.x, c.bottom, paint);
                canvas.drawText(l.getLabel(), (float) p.x - 2f * density, c.top + textPaint.getTextSize(), textPaint);
            } else {
                canvas.drawLine(c.left, (float) p.y, c.right, (float) p.y, paint);
                canvas.drawText(l.getLabel(), c.right - 2f * density, (float) p.y - 2f * density, textPaint);
            }
        }
        paint.setPathEffect(null);
    }

    private void drawLegend(Canvas canvas, RectF c) {
        LegendEntry[] entries = legend.getEntries();
        if (!legend.isEnabled() || entries.length == 0) {
            return;
        }
        float form = 8f * density;
        float gap = 4f * density;
        float width = 0f;
        for (LegendEntry e : entries) {
            width += form + gap + textPaint.measureText(e.label == null ? "" : e.label) + 2 * gap;
        }
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                ? (getWidth() - width) / 2f : c.left;
        float baseline = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
                ? gap + textPaint.getTextSize() : getHeight() - gap;
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LegendEntry e : entries) {
            paint.setColor(e.formColor);
            canvas.drawRect(x, baseline - form, x + form, baseline, paint);
            x += form + gap;
            String label = e.label == null ? "" : e.label;
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + 2 * gap;
        }
    }
}

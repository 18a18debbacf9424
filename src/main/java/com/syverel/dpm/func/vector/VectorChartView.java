/*
 * Draws a vector chart into an offscreen RGB_565 bitmap that onDraw copies to the screen.
 * onSizeChanged sizes the bitmap and sets radius, margin and centre, resetCanavs paints the
 * background grid, and setLine draws one line per index of the parallel values, theta and color
 * arrays, either as radial lines from the centre or, for graph type "delta", as chained segments
 * over triangular grid lines. Arrays passed to setLine before the first size change are stored but
 * not drawn, and a resize repaints only the grid until setLine runs again. A posted runnable
 * redraws every SLEEP ms with drawFlag toggled, so lines at or beyond the range blink.
 */
package com.syverel.dpm.func.vector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.R;

public class VectorChartView extends View {

    private static int debug = 3;

    private static final float bgStrokeWidth = 2;
    private static final float lineStrokeWidth = 8;
    private static final int SLEEP = 300;

    private Paint mPaint = new Paint();
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private float margin = 10;
    private float radius = 0;
    private float centerX = -1;
    private float centerY = -1;
    /**
     * Index of the line drawn wider; -1 matches no index, so nothing is highlighted.
     */
    private int lineIndex = -1;

    private Paint bgPaint = new Paint();
    private Paint arrowPaint = new Paint();
    private Paint linePaint = new Paint();

    /**
     * Only "delta" changes the drawing; any other value gives the radial layout.
     */
    private String graphType = "star";

    /**
     * Parallel arrays indexed by line: magnitude, angle in degrees and colour; theta and color
     * need at least values.length entries.
     */
    private float[] values = new float[0];
    private float[] theta = new float[0];
    private int[] color = new int[0];
    /**
     * False on alternate blink ticks, hiding lines whose value reaches the range.
     */
    private boolean drawFlag = true;

    /**
     * Toggles, redraws from the stored arrays and reposts itself, so it repeats until
     * stopBlinkAnimation or setBlinkAnimation removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (debug > 2) {
                Log.v("HOGE", "animation(" + drawFlag + ")");
            }
            drawFlag = !drawFlag;
            setLine();
            invalidate();
            postDelayed(this, SLEEP);
        }
    };

    public VectorChartView(Context context) {
        super(context);
        initPaint();
    }

    public VectorChartView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }

    public void setGraphType(String type) {
        graphType = type;
    }

    private String range = "";
    /**
     * Parsed form of range, -1 when the text does not parse; setLine treats anything below 0.8 as
     * unset and picks a range itself.
     */
    private float rangeValue = -1;
    private String rangeUnit = "";

    public void setRange(String rng) {
        range = (rng == null)? "" : rng;
        rangeValue = FenvaDorUtil.s2f(range, -1f);
    }

    /**
     * After an automatic choice in setLine this returns the chosen range, while rangeValue stays
     * unchanged so the next setLine chooses again.
     */
    public String getRange() {
        return range;
    }

    public void setRangeUnit(String unit) {
        rangeUnit = (unit == null)? "" : unit;
    }

    private void initPaint() {
        // Right alignment makes the range label end at the x passed to drawText.
        mPaint.setTextSize(FenvaDorImageUtil.dip2pixel(getContext(), 12f));
        mPaint.setTextAlign(Paint.Align.RIGHT);

        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.function_vector_black_bg_color));
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(bgStrokeWidth);
        bgPaint.setAntiAlias(true);
        bgPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

        arrowPaint.setColor(ContextCompat.getColor(getContext(), R.color.function_vector_black_bg_color));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(bgStrokeWidth);
        arrowPaint.setAntiAlias(true);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (debug > 2) {
            Log.v("View", "onSizeChanged Width:" + w + ",Height:" + h);
        }
        if (w < 50) {
            w = 50;
        }
        if (h < 50) {
            h = 50;
        }
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
        // Radius is a quarter and margin a sixth of the shorter side: a 400 by 600 view gives
        // radius 100, margin about 66.7 and centre (200, 300).
        float min = (w<h)? w : h;
        float rate = 4f /16f;
        radius = (min * rate);
        margin = (min - radius * 2f) / 3f;
        centerX = w / 2f;
        centerY = h / 2f;
        resetCanavs();
        mCanvas.save();
    }

    public void clear() {

    }

    public void resetCanavs() {
        if (mCanvas == null) {
            return;
        }
        mCanvas.drawColor(Color.WHITE);
        // Radial layout only: dashed spokes at 0, 120 and 240 degrees reaching radius plus margin,
        // and rings at one, two and three thirds of the radius, marking a third, two thirds and
        // all of the range.
        if (!"delta".equals(graphType)) {
            mCanvas.drawLine(centerX, centerY, centerX + radius + margin, centerY, bgPaint);
            float x120 = (float) ((radius + margin) * Math.cos(120 * 2 * Math.PI / 360));
            float y120 = (float) ((radius + margin) * Math.sin(120 * 2 * Math.PI / 360));
            mCanvas.drawLine(centerX, centerY, centerX + x120, centerY + y120, bgPaint);
            float x240 = (float) ((radius + margin) * Math.cos(240 * 2 * Math.PI / 360));
            float y240 = (float) ((radius + margin) * Math.sin(240 * 2 * Math.PI / 360));
            mCanvas.drawLine(centerX, centerY, centerX + x240, centerY + y240, bgPaint);
            mCanvas.drawCircle(centerX, centerY, radius, bgPaint);
            mCanvas.drawCircle(centerX, centerY, radius*2f/3f, bgPaint);
            mCanvas.drawCircle(centerX, centerY, radius/3f, bgPaint);
        }
    }

    /**
     * Draws the shaft and a filled head whose two sides are arrWidth long and open 60 degrees in
     * total around it; the paint is left in FILL style.
     */
    private void drawArrow(Paint paint, Canvas canvas, float sx, float sy, float ex, float ey, float arrWidth) {
        float radius2 = 60f;
        paint.setStyle(Paint.Style.FILL);
        float arrAngle = (float) Math.atan2((ey - sy), (ex - sx));
        canvas.drawLine(sx, sy, ex, ey, paint);
        float fx1, fy1, fx2, fy2;
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(ex, ey);
        fx1 = (float) (ex - arrWidth * Math.cos(arrAngle - (radius2 * Math.PI / 180) / 2));
        fy1 = (float) (ey - arrWidth * Math.sin(arrAngle - (radius2 * Math.PI / 180) / 2));
        path.lineTo(fx1, fy1);
        fx2 = (float) (ex - arrWidth * Math.cos(arrAngle + (radius2 * Math.PI / 180) / 2));
        fy2 = (float) (ey - arrWidth * Math.sin(arrAngle + (radius2 * Math.PI / 180) / 2));
        path.lineTo(fx2, fy2);
        path.close();
        canvas.drawPath(path, paint);
    }

    public void setLineIndex(int index) {
        lineIndex = index;
    }

    public void setLine() {
        setLine(values, theta, color);
    }

    /**
     * The arrays are stored before the canvas check, so blink redraws reuse them and a call before
     * the first size change keeps the data without drawing.
     */
    public void setLine(float[] values, float[] theta, int[] color) {
        this.values = values;
        this.theta = theta;
        this.color = color;
        if (mCanvas == null) {
            return;
        }
        resetCanavs();
        float max = 0;
        for (int i=0; i<values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        // Adding 0.2 before truncation lifts near-integers, e.g. 299.9 becomes 300; with no usable
        // range the scale follows the largest value, e.g. a maximum of 200 gives 300, and
        // all-negative values leave the maximum at 0, giving 150.
        int rng = (int)(0.2f+rangeValue);
        if (rng < 1) {
            if (max <= 130f) {
                rng = 150;
            } else if (max <= 260f) {
                rng = 300;
            } else if (max <= 420f) {
                rng = 480;
            } else if (max <= 670f) {
                rng = 750;
            } else {
                rng = 1500;
            }
            this.range = String.valueOf(rng);
        }
        // A sixth of the range, used in radial mode to cap values at seven sixths of the range.
        float rate = rng / 6f;
        if ("delta".equals(graphType)) {
            float rd = radius;
            PointF[] pfs = new PointF[values.length];
            PointF[] pft = new PointF[values.length];
            // A value equal to the range maps to one radius; the bounds allow a sixth of a radius
            // beyond either end, from -rd/6 to 7rd/6.
            float halfWidth = rd/3f;
            float min = halfWidth/-2f;
            float max2 = rd-min;
            boolean isOutOfBounds = false;
            for (int i=0; i<values.length; i++) {
                // Lines come in triplets with y pointing up: the first lies on the x axis, the
                // second leaves the origin at 180 degrees minus theta, and the third starts at the
                // previous endpoint and adds length times (-cos theta, sin theta).
                int j = i % 3;
                if (j == 0) {
                    pfs[i] = new PointF();
                    pft[i] = new PointF(rd*values[i]/rng, 0);
                } else if (j == 1) {
                    pfs[i] = new PointF();
                    float x = rd*values[i]/rng* (float) Math.cos((Math.PI-(Math.PI*theta[i]/180)));
                    float y = rd*values[i]/rng* (float) Math.sin((Math.PI-(Math.PI*theta[i]/180)));
                    pft[i] = new PointF(x, y);
                } else {
                    pfs[i] = new PointF(pft[i-1].x, pft[i-1].y);
                    float x = pft[i-1].x - rd*values[i]/rng* (float) Math.cos((Math.PI*2-(Math.PI*theta[i]/180)));
                    float y = pft[i-1].y - rd*values[i]/rng* (float) Math.sin((Math.PI*2-(Math.PI*theta[i]/180)));
                    pft[i] = new PointF(x, y);
                }
                if (debug > 2) {
                    Log.v("HOGE", "point["+i+"]="+"("+pfs[i].x+","+pfs[i].y+") - ("+pft[i].x+","+pft[i].y+") : "+rd+" : "+min+" - "+max2);
                }
                // Only second and third endpoints are tested; any coordinate outside the bounds
                // switches to centred axes at normal scale.
                if (j==1 || j==2) {
                    if (pft[i].x <= min || max2 <= pft[i].x || pft[i].y <= min || max2 <= pft[i].y) {
                        isOutOfBounds = true;
                    }
                }
            }
            int m = 1;
            float originX;
            float originY;
            float textX;
            if (isOutOfBounds) {
                // points leave the first quadrant: centred axes at normal scale
                m = 1;
                originX = centerX;
                originY = centerY;
                float right = originX + radius + halfWidth / 2f;
                drawArrow(arrowPaint, mCanvas, originX - radius - margin, originY, right + margin, originY, 15.0f);
                drawArrow(arrowPaint, mCanvas, originX, originY + radius + margin, originX, originY - radius - margin, 15.0f);
                textX = right + margin;
            } else {
                // all points in the first quadrant: shifted origin at double scale
                m = 2;
                // The origin moves to the lower left of the drawing square and coordinates are
                // doubled, so a full-range value spans two radii.
                originX = centerX - radius;
                originY = centerY + radius;
                float right = originX + radius * 2f + halfWidth;
                drawArrow(arrowPaint, mCanvas, originX - margin, originY, right + margin, originY, 25f);
                drawArrow(arrowPaint, mCanvas, originX, originY + margin, originX, originY - radius * 2f - margin, 25f);
                textX = right + margin;
            }
            // Three triangles with sides of one, two and three thirds of the full-range length at
            // the current scale, each a line at 60 degrees from the origin plus the edge closing
            // it back to the x axis.
            for (int i=0; i<3; i++) {
                float rr = halfWidth * m * (i+1);
                float x = (float) (rr * Math.cos((Math.PI/3)));
                float y = -(float) (rr * Math.sin((Math.PI/3)));
                mCanvas.drawLine(originX, originY, originX + x, originY + y, bgPaint);
                mCanvas.drawLine(originX + (rr), originY, originX + x, originY + y, bgPaint);
            }
            // Drawn from the last index down, so lower indices end on top; when drawFlag is false,
            // values at or above the range are skipped, which makes them blink.
            for (int i=values.length-1; i>=0; i--) {
                if (!drawFlag && values[i] >= rng) {
                    if (debug > 2) {
                        Log.v("HOGE", "skip");
                    }
                } else {
                    if (debug > 2) {
                        Log.v("HOGE", "color["+i+"]="+Integer.toHexString(color[i]));
                    }
                    linePaint.setColor(color[i]);
                    if (i == lineIndex) {
                        linePaint.setStrokeWidth(lineStrokeWidth * 2);
                    } else {
                        linePaint.setStrokeWidth(lineStrokeWidth);
                    }
                    // Point y is subtracted because canvas y grows downward.
                    mCanvas.drawLine(originX + m * pfs[i].x, originY - m * pfs[i].y, originX + m * pft[i].x, originY - m * pft[i].y, linePaint);
                }
            }
            mCanvas.drawText(rng+rangeUnit, textX, originY - 16f, mPaint);
            return;
        }
        int size = values.length;
        for (int i=size-1; i>=0; i--) {
            // Caps the value inside the caller's array, so 500 with range 300 is stored and drawn
            // as 350.
            if (values[i] > rng + rate) {
                values[i] = rng + rate;
            }
            // Same blink rule as the delta branch, but the highlighted line is only 1.5 times as
            // wide.
            if (drawFlag || !(values[i] >= rng)) {
                linePaint.setColor(color[i]);
                // With y then subtracted from centerY, theta turns clockwise on screen, matching
                // the spokes: theta 120 points down-left along the 120 degree spoke.
                float x = radius * values[i] / rng * (float) Math.cos((2 * Math.PI - (Math.PI * theta[i] / 180)));
                float y = radius * values[i] / rng * (float) Math.sin((2 * Math.PI - (Math.PI * theta[i] / 180)));
                if (i == lineIndex) {
                    linePaint.setStrokeWidth(lineStrokeWidth * 1.5f);
                } else {
                    linePaint.setStrokeWidth(lineStrokeWidth);
                }
                mCanvas.drawLine(centerX, centerY, centerX + x, centerY - y, linePaint);
            }
        }
        mCanvas.drawText(rng+rangeUnit, centerX + radius + margin, centerY - 4f, mPaint);
    }

    public void stopBlinkAnimation() {
        removeCallbacks(mRunnable);
    }

    /**
     * Removing pending posts first keeps a single blink chain running however often this is
     * called.
     */
    public void setBlinkAnimation() {
        removeCallbacks(mRunnable);
        postDelayed(mRunnable, SLEEP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until onSizeChanged has created the bitmap nothing is copied.
        if (canvas != null && mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
    }
}

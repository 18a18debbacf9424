// Stand-in for MaterialRangeBar (not served by any registry): only the members this app calls.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of ticks from tickStart to tickEnd (step 1) with a left and a right thumb. A
 * drag moves the nearer thumb, keeping at least minRange ticks between them; as a scroll bar a drag
 * moves both thumbs together. The listener hears every DOWN, MOVE and UP with the thumb indices
 * and their tick values as text.
 */
public class RangeBar extends View {
    public interface OnRangeBarTouchListener {
        void onRangeTouchListener(RangeBar rangeBar, int action, int leftIndex, int rightIndex,
                                  String leftValue, String rightValue);
    }

    /** Turns a tick value into the text shown in the pins and passed to the listener. */
    public interface PinTextFormatter {
        String getText(String value);
    }

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private int minRange = 0;
    private boolean isScrollBar = false;
    private boolean drawTicks = true;
    private float circleSize = 12f;
    private float pinRadius = -1f;
    private float connectingLineWeight = 4f;
    private PinTextFormatter pinTextFormatter;
    private OnRangeBarTouchListener listener;

    private boolean movingLeft;
    private float grabOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, context.getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeBarTouchListener(OnRangeBarTouchListener listener) {
        this.listener = listener;
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        pinTextFormatter = formatter;
    }

    public void setTickStart(float start) {
        boolean atEnd = rightIndex == getTickCount() - 1;
        tickStart = start;
        followEnd(atEnd);
    }

    /** A right thumb that stood at the last tick stays at the last tick. */
    public void setTickEnd(float end) {
        boolean atEnd = rightIndex == getTickCount() - 1;
        tickEnd = end;
        followEnd(atEnd);
    }

    private void followEnd(boolean atEnd) {
        if (atEnd) {
            rightIndex = getTickCount() - 1;
        }
        clampIndices();
    }

    private int getTickCount() {
        // The tick count never falls below one here: tickStart 5 with tickEnd 3 gives floor(-2) +
        // 1 = -1, raised to 1, so the bar has a single tick. MaterialRangeBar's setTickStart and
        // setTickEnd throw IllegalArgumentException when the count would be invalid.
        return Math.max(1, (int) Math.floor(tickEnd - tickStart) + 1);
    }

    /** The smallest number of ticks between the two thumbs. */
    public void setMinRange(int range) {
        minRange = Math.max(0, range);
        clampIndices();
    }

    /** As a scroll bar, a drag moves both thumbs together and keeps the range's width. */
    public void setIsScrollBar(boolean scrollBar) {
        isScrollBar = scrollBar;
    }

    public void setDrawTicks(boolean draw) {
        drawTicks = draw;
        invalidate();
    }

    /** Thumb radius in dp. */
    public void setCircleSize(float size) {
        circleSize = size;
        requestLayout();
    }

    /** Radius of the value pins above the thumbs in dp; 0 or less shows no pins. */
    public void setPinRadius(float radius) {
        pinRadius = radius;
        requestLayout();
    }

    /** Thickness of the line between the thumbs in dp. */
    public void setConnectingLineWeight(float weight) {
        connectingLineWeight = weight;
        invalidate();
    }

    /**
     * Indices outside the ticks are clamped into range here, and the right thumb is kept at least
     * minRange ticks past the left; MaterialRangeBar instead throws IllegalArgumentException when
     * a pin index is out of bounds.
     */
    public void setRangePinsByIndices(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        clampIndices();
    }

    private void clampIndices() {
        int last = getTickCount() - 1;
        int gap = Math.min(minRange, last);
        rightIndex = Math.max(gap, Math.min(last, rightIndex));
        leftIndex = Math.max(0, Math.min(rightIndex - gap, leftIndex));
        invalidate();
    }

    private String textOf(int index) {
        float value = tickStart + index;
        String text = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        return pinTextFormatter != null ? pinTextFormatter.getText(text) : text;
    }

    private float barLeft() {
        return getPaddingLeft() + circleSize * density;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - circleSize * density;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        return last == 0 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / last;
    }

    private int indexAt(float x) {
        float width = barRight() - barLeft();
        if (width <= 0) {
            return 0;
        }
        int last = getTickCount() - 1;
        return Math.max(0, Math.min(last, Math.round((x - barLeft()) / width * last)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = 2 * circleSize * density + (pinRadius > 0 ? 2 * pinRadius * density : 0f);
        int h = resolveSize((int) Math.ceil(height) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            movingLeft = Math.abs(x - xOf(leftIndex)) < Math.abs(x - xOf(rightIndex))
                    || (leftIndex == rightIndex && x < xOf(leftIndex));
            grabOffset = x - xOf(leftIndex);
        } else if (action == MotionEvent.ACTION_MOVE) {
            int last = getTickCount() - 1;
            if (isScrollBar) {
                int width = rightIndex - leftIndex;
                int left = Math.max(0, Math.min(last - width, indexAt(x - grabOffset)));
                leftIndex = left;
                rightIndex = left + width;
            } else if (movingLeft) {
                leftIndex = Math.max(0, Math.min(rightIndex - Math.min(minRange, last), indexAt(x)));
            } else {
                rightIndex = Math.min(last, Math.max(leftIndex + Math.min(minRange, last), indexAt(x)));
            }
            invalidate();
        } else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        if (listener != null) {
            int reported = action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : action;
            listener.onRangeTouchListener(this, reported, leftIndex, rightIndex, textOf(leftIndex), textOf(rightIndex));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - getPaddingBottom() - circleSize * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(connectingLineWeight * density / 2f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(barLeft(), y, barRight(), y, paint);
        int last = getTickCount() - 1;
        if (drawTicks && last > 0 && (barRight() - barLeft()) / last >= 4 * density) {
            for (int i = 0; i <= last; i++) {
                canvas.drawCircle(xOf(i), y, 2 * density, paint);
            }
        }
        paint.setStrokeWidth(connectingLineWeight * density);
        paint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int index : new int[]{leftIndex, rightIndex}) {
            float x = xOf(index);
            canvas.drawCircle(x, y, circleSize * density / 2f, paint);
            if (pinRadius > 0) {
                float py = y - circleSize * density - pinRadius * density;
                canvas.drawCircle(x, py, pinRadius * density, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(textOf(index), x, py + paint.getTextSize() / 3f, paint);
                paint.setColor(Color.rgb(0x33, 0x99, 0xCC));
            }
        }
    }
}

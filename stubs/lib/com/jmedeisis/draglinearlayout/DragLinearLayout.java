// Stand-in for DragLinearLayout (not served by any registry): only the members this app calls.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A vertical LinearLayout whose draggable children are reordered by a long press on their handle
 * followed by a drag. Each step past a neighbour swaps the two children and tells the
 * OnViewSwapListener. A TaskCompleteListener, when set, hears the drag start
 * (TASK_MODE_DRAG_START, RESULT the dragged view), the drag end (TASK_MODE_STOP_DETECTING) and
 * taps on the layout (TASK_MODE, RESULT the tag of the tapped child, or else the nearest tag from
 * this layout upwards); MESSAGE carries the string given with the listener.
 */
public class DragLinearLayout extends LinearLayout {
    public static final String TASK_MODE = "DragLinearLayout.TASK_MODE";
    public static final String TASK_MODE_DRAG_START = TASK_MODE + ".onDragStart";
    public static final String TASK_MODE_STOP_DETECTING = TASK_MODE + ".stopDetecting";

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final Map<View, View> handles = new WeakHashMap<>();
    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;
    private boolean dragEnabled = true;
    private TaskCompleteListener taskListener;
    private String taskMessage;

    private final int touchSlop;
    private final int longPressTimeout;
    private float downX, downY;
    private View candidate;
    private boolean moved;
    private View dragView;
    private float slotTop;
    private float startTop;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            if (candidate != null && !moved && dragEnabled && indexOfChild(candidate) >= 0) {
                beginDrag(candidate);
            }
        }
    };

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /** The ScrollView around this layout; it is scrolled when a drag nears its edges. */
    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    /** Off: no drag starts, taps are still reported. */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            removeCallbacks(startDrag);
        }
    }

    /** Lets child be dragged by a long press on handle (the child itself or a view inside it). */
    public void setViewDraggable(View child, View handle) {
        handles.put(child, handle);
    }

    /** listener null stops the reports; message goes back under MESSAGE in each of them. */
    public void setTaskCompleteListener(TaskCompleteListener listener, String message) {
        taskListener = listener;
        taskMessage = message;
    }

    private void report(String taskMode, Object result) {
        if (taskListener == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("TASK_MODE", taskMode);
        map.put("RESULT", result);
        map.put("MESSAGE", taskMessage);
        taskListener.taskCompleted(map);
    }

    private View childAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private boolean onHandle(View child, float x, float y) {
        View handle = handles.get(child);
        if (handle == null) {
            return false;
        }
        Rect r = new Rect();
        handle.getDrawingRect(r);
        offsetDescendantRectToMyCoords(handle, r);
        return r.contains((int) x, (int) y);
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        moved = false;
        View child = childAt(downX, downY);
        candidate = dragEnabled && child != null && onHandle(child, downX, downY) ? child : null;
        if (candidate != null) {
            postDelayed(startDrag, longPressTimeout);
            // A nested layout's row is closer to the finger: its drag wins over the outer row's.
            for (ViewParent p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof DragLinearLayout) {
                    ((DragLinearLayout) p).dropCandidate();
                }
            }
        }
    }

    private void dropCandidate() {
        removeCallbacks(startDrag);
        candidate = null;
    }

    private void trackMove(MotionEvent ev) {
        if (!moved && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
            moved = true;
            removeCallbacks(startDrag);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragView == null) {
                    trackMove(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView == null) {
                    removeCallbacks(startDrag);
                    candidate = null;
                }
                break;
        }
        return dragView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch; onInterceptTouchEvent has recorded it.
                return candidate != null || taskListener != null || super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    drag(ev);
                } else {
                    trackMove(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDrag);
                if (dragView != null) {
                    endDrag();
                } else if (!moved) {
                    report(TASK_MODE, tagAt(ev.getX(), ev.getY()));
                }
                candidate = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                if (dragView != null) {
                    endDrag();
                }
                candidate = null;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** The tag of the child at (x, y), else the first tag from this layout upwards. */
    private Object tagAt(float x, float y) {
        View child = childAt(x, y);
        if (child != null && child.getTag() != null) {
            return child.getTag();
        }
        View v = this;
        while (v != null) {
            if (v.getTag() != null) {
                return v.getTag();
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private void beginDrag(View child) {
        dragView = child;
        slotTop = child.getTop();
        startTop = child.getTop();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        report(TASK_MODE_DRAG_START, child);
    }

    private void drag(MotionEvent ev) {
        float visualTop = startTop + ev.getY() - downY;
        int index = indexOfChild(dragView);
        while (index + 1 < getChildCount() && visualTop - slotTop > heightOf(getChildAt(index + 1)) / 2f) {
            slotTop += heightOf(getChildAt(index + 1));
            swap(index, index + 1);
            index++;
        }
        while (index > 0 && slotTop - visualTop > heightOf(getChildAt(index - 1)) / 2f) {
            slotTop -= heightOf(getChildAt(index - 1));
            swap(index, index - 1);
            index--;
        }
        dragView.setTranslationY(visualTop - slotTop);
        scrollContainer(ev);
    }

    private static int heightOf(View v) {
        return v.getVisibility() == GONE ? 0 : v.getHeight();
    }

    /** Moves the child at from to the adjacent position to and tells the listener. */
    private void swap(int from, int to) {
        View first = getChildAt(from);
        View second = getChildAt(to);
        View handle = handles.get(first);
        LayoutParams params = (LayoutParams) first.getLayoutParams();
        removeViewAt(from);
        addView(first, to, params);
        if (handle != null) {
            handles.put(first, handle);
        }
        if (swapListener != null) {
            swapListener.onSwap(first, from, second, to);
        }
    }

    private void scrollContainer(MotionEvent ev) {
        if (containerScrollView == null) {
            return;
        }
        int[] location = new int[2];
        containerScrollView.getLocationOnScreen(location);
        float y = ev.getRawY() - location[1];
        int edge = containerScrollView.getHeight() / 8;
        if (y < edge) {
            containerScrollView.scrollBy(0, -touchSlop);
        } else if (y > containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, touchSlop);
        }
    }

    private void endDrag() {
        View view = dragView;
        dragView = null;
        view.setTranslationY(0f);
        requestLayout();
        report(TASK_MODE_STOP_DETECTING, view);
    }
}

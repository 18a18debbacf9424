// Stand-in for FancyShowCaseView (not served by any registry): only the members this app calls.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A dimmed overlay over the whole activity with a clear window around one view. While shown it
 * takes every touch; with closeOnTouch a touch hides it.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focusView;
    private final boolean closeOnTouch;
    private final Animation exitAnimation;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private final int[] ownLocation = new int[2];

    private FancyShowCaseView(Activity activity, View focusView, boolean closeOnTouch, Animation exitAnimation) {
        super(activity);
        this.activity = activity;
        this.focusView = focusView;
        this.closeOnTouch = closeOnTouch;
        this.exitAnimation = exitAnimation;
        paint.setColor(Color.argb(0xB0, 0, 0, 0));
        setWillNotDraw(false);
    }

    /** Puts the overlay over the activity's window. */
    public void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == null) {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Takes the overlay away, after the exit animation when one was given. */
    public void hide() {
        if (getParent() == null) {
            return;
        }
        if (exitAnimation == null) {
            ((ViewGroup) getParent()).removeView(this);
            return;
        }
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(FancyShowCaseView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(exitAnimation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusView != null && focusView.isShown()) {
            focusView.getLocationInWindow(location);
            getLocationInWindow(ownLocation);
            float left = location[0] - ownLocation[0];
            float top = location[1] - ownLocation[1];
            // The stub cuts out a rectangle around the view, while the library's default cut-out
            // shape is a circle.
            path.addRect(left, top, left + focusView.getWidth(), top + focusView.getHeight(), Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closeOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /** Collects the settings and makes the view; show() puts it on screen. */
    public static class Builder {
        private final Activity activity;
        private View focusView;
        private boolean closeOnTouch = true;
        private Animation exitAnimation;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder closeOnTouch(boolean close) {
            closeOnTouch = close;
            return this;
        }

        public Builder exitAnimation(Animation animation) {
            exitAnimation = animation;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, focusView, closeOnTouch, exitAnimation);
        }
    }
}

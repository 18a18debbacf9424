/*
 * Builds view animations as static factories: slides in from or out to each parent edge, rotations
 * about a pivot, a staggered fade-and-slide layout animation for list rows, and a slide between
 * the window positions of two views. The factories only configure an animation or install one;
 * none of them starts it. getAnimationTaskCompleteListener routes an animation's start, repeat and
 * end callbacks to a TaskCompleteListener as result maps tagged with one of the TASK_MODE
 * constants. The only shared state is the static debug level, which gates logging.
 */
package com.fenvador.android.util.anim;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class AnimationHelper {
    /**
     * Stored under the "TASK_MODE" key of the result map, so one listener can tell the three
     * callbacks apart.
     */
    public static final String TASK_MODE_ANIMATION_START = "AnimationHelper.onAnimationStart";
    public static final String TASK_MODE_ANIMATION_END = "AnimationHelper.onAnimationEnd";
    public static final String TASK_MODE_ANIMATION_REPEAT = "AnimationHelper.onAnimationRepeat";

    /**
     * Logging level: above 1 logs view positions in moveAndSwitchAnimation, and above 2 logs each
     * listener callback. At 0 nothing is logged.
     */
    private static int debug = 0;

    // 右から中央に移動
    public static Animation inFromRightAnimation() {
        // Horizontal slides default to 350 ms and an AccelerateInterpolator.
        return inFromRightAnimation(350);
    }
    public static Animation inFromRightAnimation(int duration) {
        return inFromRightAnimation(duration, new AccelerateInterpolator());
    }
    public static Animation inFromRightAnimation(int duration, Interpolator interpolator) {
        // Offsets are fractions of the parent's size. x goes from +1.0 to 0, so in a 1080 px wide
        // parent the view starts 1080 px right of its place and ends in place; y stays 0.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(interpolator);
        return inFromRight;
    }

    // 中央から左へ移動
    public static Animation outToLeftAnimation() {
        return outToLeftAnimation(350);
    }
    public static Animation outToLeftAnimation(int duration) {
        return outToLeftAnimation(duration, new AccelerateInterpolator());
    }
    public static Animation outToLeftAnimation(int duration, Interpolator interpolator) {
        // x goes from 0 to -1.0 of the parent's width, so the view ends one full parent width left
        // of its place.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(duration);
        outtoLeft.setInterpolator(interpolator);
        return outtoLeft;
    }

    // 左から中央に移動
    public static Animation inFromLeftAnimation() {
        return inFromLeftAnimation(350);
    }
    public static Animation inFromLeftAnimation(int duration) {
        return inFromLeftAnimation(duration, new AccelerateInterpolator());
    }
    public static Animation inFromLeftAnimation(int duration, Interpolator interpolator) {
        // x starts one parent width to the left (-1.0) and ends at 0.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(duration);
        inFromLeft.setInterpolator(interpolator);
        return inFromLeft;
    }

    // 中央から右に移動
    public static Animation outToRightAnimation() {
        return outToRightAnimation(350);
    }
    public static Animation outToRightAnimation(int duration) {
        return outToRightAnimation(duration, new AccelerateInterpolator());
    }
    public static Animation outToRightAnimation(int duration, Interpolator interpolator) {
        // x goes from 0 to +1.0 of the parent's width.
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToRight.setDuration(duration);
        outToRight.setInterpolator(interpolator);
        return outToRight;
    }

    // 下から中央に移動
    public static Animation inFromBottomAnimation() {
        return inFromBottomAnimation(350);
    }
    public static Animation inFromBottomAnimation(int duration) {
        // Vertical slides have no interpolator overload and always accelerate. y starts one parent
        // height below (+1.0) and ends at 0.
        Animation inFromBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,    0.0f,
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,    0.0f
        );
        inFromBottom.setDuration(duration);
        inFromBottom.setInterpolator(new AccelerateInterpolator());
        return inFromBottom;
    }

    // 中央から上に移動
    public static Animation outToTopAnimation() {
        return outToTopAnimation(350);
    }
    public static Animation outToTopAnimation(int duration) {
        // y goes from 0 to -1.0 of the parent's height.
        Animation outToTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f
        );
        outToTop.setDuration(duration);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }


    // 上から中央に移動
    public static Animation inFromTopAnimation() {
        return inFromTopAnimation(350);
    }
    public static Animation inFromTopAnimation(int duration) {
        // y starts one parent height above (-1.0) and ends at 0.
        Animation inFromTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromTop.setDuration(duration);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }

    // 中央から下に移動
    public static Animation outToBottomAnimation() {
        return outToBottomAnimation(350);
    }
    public static Animation outToBottomAnimation(int duration) {
        // y goes from 0 to +1.0 of the parent's height.
        Animation outtoBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f
        );
        outtoBottom.setDuration(duration);
        outtoBottom.setInterpolator(new AccelerateInterpolator());
        return outtoBottom;
    }

    public static Animation getRotateAnimation(int fromDegrees, int toDegree, View view, int ms) {
        // The pivot is the view's centre, taken from its current size; for example, 200 by 100 px
        // gives (100, 50). Before layout the size is 0, which puts the pivot at the top-left
        // corner.
        return getRotateAnimation(fromDegrees, toDegree, view.getWidth() / 2, view.getHeight() / 2, ms);
    }
    public static Animation getRotateAnimation(int fromDegrees, int toDegree, int pivotX, int pivotY, int ms) {
        // Pivot values are absolute pixels measured from the view's own origin. No interpolator is
        // set here.
        Animation a = new RotateAnimation(fromDegrees, toDegree, pivotX, pivotY);
        a.setDuration(ms);
        return a;
    }

    public static void setCascadeListAnimation(ListView list, int alphaDuration, int slideDuration) {
        // true makes the set's interpolator apply to both child animations.
        AnimationSet set = new AnimationSet(true);

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(alphaDuration);
        set.addAnimation(alpha);

        // Relative to the row's own height, so each row starts one row height above its place and
        // drops into it while fading in.
        Animation slide  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slide.setDuration(slideDuration);
        set.addAnimation(slide);


        // The 0.5 delay is a fraction of the set's duration, which AnimationSet takes from its
        // longest child. With a 300 ms fade and a 400 ms slide, each row starts 200 ms after the
        // previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        list.setLayoutAnimation(controller);
    }

    public static Animation moveAndSwitchAnimation(View changed, View visiblesView, boolean isForw, int duration) {
        int[] changedInWindow = new int[2];
        int[] visiblesViewInWindow = new int[2];
        // Both views must already be laid out. Window coordinates let the two views sit in
        // different parents.
        changed.getLocationInWindow(changedInWindow);
        visiblesView.getLocationInWindow(visiblesViewInWindow);

        if (debug > 1) Log.v("HOGE",FenvaDorUtil.getDebugText(changedInWindow, ", ")+" : "+FenvaDorUtil.getDebugText(visiblesViewInWindow, ", "));

        // Example: changed at (100, 200) and visiblesView at (400, 200) give dx = 300 and dy = 0.
        int dx = visiblesViewInWindow[0] - changedInWindow[0];
        int dy = visiblesViewInWindow[1] - changedInWindow[1];

        TranslateAnimation translate = null;
        // Forward moves the changed view from its place by (dx, dy) onto visiblesView's position.
        // Backward starts it at (-dx, -dy), 300 px to the left in the example, and brings it back
        // to its place.
        if (isForw) {
            /**
             * current -> next
             */
            translate = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dx,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dy);
        }
        else{
            /**
             * current <- next
             */
            translate = new TranslateAnimation(
                    Animation.ABSOLUTE, -dx, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, -dy, Animation.ABSOLUTE, 0);
        }
        translate.setDuration(duration);
        // Decelerates, so the move slows as it arrives.
        translate.setInterpolator(new DecelerateInterpolator());
        return translate;
    }

    public static Animation getMoveAnimation(float fromX, float toX, float fromY, float toY, int fromXType, int duration) {
        // fromXType is used as the type of all four values. Animation.ABSOLUTE makes every value
        // pixels, while RELATIVE_TO_PARENT makes every value a fraction of the parent.
        TranslateAnimation translate = new TranslateAnimation(
                fromXType, fromX, fromXType, toX,
                fromXType, fromY, fromXType, toY);
        translate.setDuration(duration);
        return translate;
    }

    public static Animation.AnimationListener getAnimationTaskCompleteListener(final TaskCompleteListener task, final String message) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (debug > 2) Log.v("HOGE","onAnimationStart");
                // Each callback builds a new map: "RESULT" holds the Animation and "MESSAGE" holds
                // the caller's message, which lets several animations share one
                // TaskCompleteListener.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("TASK_MODE", TASK_MODE_ANIMATION_START);
                result.put("RESULT", animation);
                result.put("MESSAGE", message);
                task.taskCompleted(result);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                if (debug > 2) Log.v("HOGE","onAnimationRepeat");
                // The repeat callback fires only for animations that have a repeat count.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("TASK_MODE", TASK_MODE_ANIMATION_REPEAT);
                result.put("RESULT", animation);
                result.put("MESSAGE", message);
                task.taskCompleted(result);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (debug > 2) Log.v("HOGE","onAnimationEnd");
                Map<String, Object> result = new HashMap<String, Object>();
                // taskCompleted is also called on start and on repeat, so the receiver must check
                // TASK_MODE before treating the animation as finished.
                result.put("TASK_MODE", TASK_MODE_ANIMATION_END);
                result.put("RESULT", animation);
                result.put("MESSAGE", message);
                task.taskCompleted(result);
            }
        };
        return listener;
    }
}

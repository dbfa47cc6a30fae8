/*
 * Static helpers start view animations at once and return the Animation object: fades between full
 * transparency and full opacity, slide transitions loaded from XML resources, and a staggered
 * scale over several views. Each method calls startAnimation on the given view itself. The
 * returned animation can still take a listener or be queried for timing.
 */
package eu.talrelor.xmastree;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public abstract class AnimationFactory {

    private static final TimeInterpolator decelerator =
            new DecelerateInterpolator();

    private static final TimeInterpolator overshooter =
            new OvershootInterpolator(2.5f);

    static int activeCountA = 0;
    static int activeCountB = 0;


    /**
     * Alpha runs from 0 (invisible) to 1 (opaque) over duration milliseconds. No fillAfter is set,
     * so the view's own alpha applies again once the run ends.
     */
    public static Animation fadeIn(View view, int duration) {
        Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(duration);
        view.startAnimation(fadeAnimation);
        return fadeAnimation;
    }


    /**
     * Without fillAfter the view shows again when the fade ends, unless the caller hides it.
     */
    public static Animation fadeOut(View view, int duration) {
        Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(duration);
        view.startAnimation(fadeAnimation);
        return fadeAnimation;
    }

    /**
     * Timing and movement come from the slide_in XML resource, not from code.
     */
    public static Animation loadEnterAnimation(Activity activity, View view) {
        Animation enterAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in);
        view.startAnimation(enterAnimation);
        return enterAnimation;
    }

    // direction 1 scales the views in, any other value scales them out
    public static Animation scaleViews(View[] views, int duration, int direction) {
        Animation scaleAnimation = null;

        // Starts are spread evenly: with duration 600 and 3 views the step is 200, so the views
        // start at 0, 200 and 400 ms.
        int offsetStep = duration / views.length;
        int viewCount = views.length;

        int startOffset = 0;
        for (int i = 0; i < viewCount; i++) {
            View view = views[i];
            // The pivot is the view's own center (0.5, 0.5 relative to self), so each view grows
            // from or shrinks to its middle.
            if (direction == 1) {
                scaleAnimation = new ScaleAnimation(
                        0.0f, 1.0f,
                        0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                scaleAnimation = new ScaleAnimation(
                        1.0f, 0.0f,
                        1.0f, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
            scaleAnimation.setInterpolator(new AccelerateInterpolator());
            // fillAfter keeps the end scale, so scaled-out views stay collapsed and scaled-in
            // views stay full size.
            scaleAnimation.setFillAfter(true);

            // Later views run longer: 600/3=200, 600/2=300 and 600/1=600 ms in the same example,
            // so the last view ends last, at 1000 ms.
            scaleAnimation.setDuration(duration / (views.length - i));
            scaleAnimation.setStartOffset(startOffset);
            startOffset += offsetStep;

            // Null entries are skipped but still use up an offset step, so the other views keep
            // their places in the stagger.
            if (view != null) {
                view.startAnimation(scaleAnimation);
            }

        }
        // Returns the animation built for the final index, which finishes latest, even when that
        // view was null.
        return scaleAnimation;
    }


    public static Animation loadExitAnimation(Activity activity, View view) {
        Animation exitAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out);
        view.startAnimation(exitAnimation);

        return exitAnimation;
    }


}

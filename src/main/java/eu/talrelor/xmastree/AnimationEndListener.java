/*
 * Supplies empty start and repeat callbacks so that subclasses only have to implement
 * onAnimationEnd, which stays abstract.
 */
package eu.talrelor.xmastree;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only act when the animation ends.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

/*
 * Subclasses implement only onAnimationEnd, which stays abstract here; the start and repeat
 * callbacks do nothing, so an anonymous subclass needs just one method.
 */
package dralalio.launcher.util;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only care about the end of the animation.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
        // Only the end is of interest.
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Only the end is of interest.
    }
}

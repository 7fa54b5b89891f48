package dk.beltavel.meterreadings.utils;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Helper class for doing recurring simple animations.
 */
public class AnimationHelper {

    /**
     * Crossfades two views by fading one in while the second fades out. When the animation is done
     * only VISIBLE will be set on fadeIn and GONE on fadeOut
     *
     * @param fadeIn View to fade in
     * @param fadeOut View to fade out
     */
    public static void fadeBetween(final View fadeIn, final View fadeOut) {

        // Both fades run on one set, so they start and end together and one listener covers both
        // views.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(fadeIn, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(fadeOut, "alpha", 1f, 0f)
        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both views must be visible while alpha animates, or a view that was GONE would
                // fade in unseen.
                fadeIn.setVisibility(View.VISIBLE);
                fadeOut.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling a set still fires onAnimationEnd after onAnimationCancel, so a
                // cancelled fade also leaves fadeOut GONE.
                fadeIn.setVisibility(View.VISIBLE);
                fadeOut.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }
}

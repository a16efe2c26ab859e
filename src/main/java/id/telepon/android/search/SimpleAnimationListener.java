/*
 * Implements every AnimatorListener callback as a no-op, so a subclass overrides only the
 * callbacks it needs, such as onAnimationEnd.
 */
package id.telepon.android.search;

import android.animation.Animator;

/**
 * An animator listener that does nothing, for overriding only what is needed.
 */
public class SimpleAnimationListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

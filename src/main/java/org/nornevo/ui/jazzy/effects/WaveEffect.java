/*
 * Shifts the item left by its own width and animates translationX back to 0, the mirror of
 * SlideEffect. Position and scroll direction are ignored.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item sweeps in from the left edge.
 */
public class WaveEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setTranslationX(-v.getWidth());
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.translationX(0f);
    }
}

/*
 * Offsets the item a third of its height along the scroll direction at 30% opacity, then animates
 * the offset to 0 and opacity to 1. Example: height 90 and direction -1 start at translationY -30.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item rises a third of its height while fading in.
 */
public class StandardEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setTranslationY(v.getHeight() / 3f * scrollDirection);
        v.setAlpha(0.3f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.translationY(0f).alpha(1f);
    }
}

package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item slides in along the scroll direction by its full height.
 */
public class SlideInEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        // Offset one full height along the scroll: with height 80 and direction -1 it starts 80 px
        // higher.
        v.setTranslationY(v.getHeight() * scrollDirection);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.translationY(0f);
    }
}

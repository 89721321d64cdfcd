package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * Even items enter from the left, odd items from the right.
 */
public class ZigzagEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        // Set by list position, not by scroll direction: positions 0, 2 and 4 start on the left;
        // 1, 3 and 5 start on the right.
        v.setTranslationX(position % 2 == 0 ? -v.getWidth() : v.getWidth());
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.translationX(0f);
    }
}

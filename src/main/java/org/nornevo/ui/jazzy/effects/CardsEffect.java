/*
 * Tips the item 90 degrees about its horizontal axis and pushes it down one full height, both
 * times the scroll direction, then animates rotation and offset back to zero. With direction 0
 * nothing moves.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item flips up like a card dealt onto the list.
 */
public class CardsEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotX(v.getWidth() / 2f);
        // The pivot is the top edge when the direction is positive, otherwise the bottom edge.
        v.setPivotY(scrollDirection > 0 ? 0 : v.getHeight());
        v.setRotationX(90f * scrollDirection);
        v.setTranslationY(v.getHeight() * scrollDirection);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotationX(0f).translationY(0f);
    }
}

/*
 * Rotates the item by -90 degrees times the scroll direction about its top edge (positive
 * direction) or bottom edge (otherwise), then animates the rotation back to zero. Pivot X is left
 * unchanged.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item swings in around its horizontal axis.
 */
public class SwingEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotY(scrollDirection > 0 ? 0 : v.getHeight());
        v.setRotationX(-90f * scrollDirection);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotationX(0f);
    }
}

/*
 * Shrinks the item to one percent of its size on both axes about its centre, then animates both
 * scales back to 1. Position and scroll direction play no part.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item grows from a point to its full size.
 */
public class GrowEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getHeight() / 2f);
        v.setScaleX(0.01f);
        v.setScaleY(0.01f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.scaleX(1f).scaleY(1f);
    }
}

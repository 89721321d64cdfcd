/*
 * prepareItem makes the item fully transparent and animateItem fades it to alpha 1 on the supplied
 * animator; position and scroll direction are ignored.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item fades in.
 */
public class AlphaEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setAlpha(0f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.alpha(1f);
    }
}

package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item shrinks into place from one and a half times its size.
 */
public class ZoomEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        // Starts at 1.5 times its size and invisible; scale and alpha return to 1 together.
        v.setScaleX(1.5f);
        v.setScaleY(1.5f);
        v.setAlpha(0f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.scaleX(1f).scaleY(1f).alpha(1f);
    }
}

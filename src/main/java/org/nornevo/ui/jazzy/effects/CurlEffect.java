/*
 * Turns the item 90 degrees about a vertical axis through its left edge, so it starts edge-on,
 * then animates the turn back to zero. Position and scroll direction are ignored.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item unfolds from its left edge like a turning page.
 */
public class CurlEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotX(0f);
        v.setPivotY(v.getHeight() / 2f);
        v.setRotationY(90f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotationY(0f);
    }
}

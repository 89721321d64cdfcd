/*
 * Turns the item about its centre by 80 degrees on X and 10 degrees in-plane, both times the
 * scroll direction, plus a fixed 70 degrees on Y. It then animates all three rotations to zero
 * together.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item turns in around all three axes.
 */
public class TwirlEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getHeight() / 2f);
        v.setRotationX(80f * scrollDirection);
        v.setRotationY(70f);
        v.setRotation(10f * scrollDirection);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotationX(0f).rotationY(0f).rotation(0f);
    }
}

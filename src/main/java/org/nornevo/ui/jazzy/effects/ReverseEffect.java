/*
 * Mirrors FlyEffect. The item starts tilted +135 degrees about its centre and shifted one and a
 * half heights against the scroll direction, then rotation and offset animate to zero. Example:
 * height 100 and direction 1 start at translationY -150.
 */
package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item flies in tilted the other way from FlyEffect.
 */
public class ReverseEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        v.setPivotX(v.getWidth() / 2f);
        v.setPivotY(v.getHeight() / 2f);
        v.setRotationX(135f * scrollDirection);
        v.setTranslationY(-v.getHeight() * 1.5f * scrollDirection);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotationX(0f).translationY(0f);
    }
}

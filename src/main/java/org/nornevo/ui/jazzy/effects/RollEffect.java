package org.nornevo.ui.jazzy.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import org.nornevo.ui.jazzy.ScrollAnimator;

/**
 * The item rolls in, turning half a turn in the plane of the list.
 */
public class RollEffect implements ScrollAnimator {

    @Override
    public void prepareItem(View v, int position, int scrollDirection) {
        // Half a turn, its sense set by scrollDirection, and fully transparent until animateItem
        // restores alpha 1.
        v.setRotation(180f * scrollDirection);
        v.setAlpha(0f);
    }

    @Override
    public void animateItem(View v, int position, int scrollDirection, ViewPropertyAnimator animator) {
        animator.rotation(0f).alpha(1f);
    }
}

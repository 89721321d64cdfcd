/*
 * An image view that adds a custom checked state to its drawable state, so state-list drawables
 * and tints can react when setItemChecked marks the item as checked.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.nornevo.R;

public class StateAwareImageView extends ImageView {

    private static final int[] checkedStateSet = {R.attr.state_item_checked};

    private boolean checked;

    public StateAwareImageView(Context context) {
        this(context, null);
    }

    public StateAwareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateAwareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Adds the checked state to the drawable state when the item is checked
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one state, the checked attribute, is merged
        // into the array below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    void setItemChecked(boolean checked) {
        // Only a real change calls refreshDrawableState, which rebuilds the state through
        // onCreateDrawableState with the new flag.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }
}

/*
 * Draws the theme's list-divider drawable between RecyclerView items. getItemOffsets reserves a
 * gap after each item, below it in a vertical list or to its right in a horizontal one, and onDraw
 * paints the divider into that gap for every attached child. The orientation must be one of the
 * two LinearLayoutManager values before drawing; the constructor sets it.
 */
package org.nornevo.contacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Index 0 of the styled attributes is the theme's listDivider.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };


    private Drawable divider;

    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // The TypedArray is recycled once the drawable is read and must not be used after that.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    // 0 = horizontal, 1 = vertical
    public void setOrientation(int orientation) {
        // Any value other than the two LinearLayoutManager constants is rejected, so onDraw and
        // getItemOffsets only see those two.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // A vertical list needs horizontal lines between its rows, hence the crossed method names.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap equals the divider's intrinsic height (or width), the same size the draw
            // methods paint.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * For each child, the bar starts past its right margin; e.g. right 300 and margin 8 with a
     * 2-pixel-wide divider give left 308 and right 310, spanning the parent's padded height.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // The width getItemOffsets reserves.
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each line sits just below the child's bottom margin, is as tall as the drawable and
            // spans the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}

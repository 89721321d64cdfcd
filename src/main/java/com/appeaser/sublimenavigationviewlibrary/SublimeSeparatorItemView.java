/*
 * A menu item view whose only content is the separator layout, inflated into the base item view;
 * it adds no fields or behaviour beyond construction.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import org.nornevo.R;

public class SublimeSeparatorItemView extends SublimeBaseItemView {

    public SublimeSeparatorItemView(Context context) {
        this(context, null);
    }

    public SublimeSeparatorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SublimeSeparatorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view as its child content.
        LayoutInflater.from(context)
                .inflate(R.layout.sublime_menu_separator_item_content, this, true);
    }
}

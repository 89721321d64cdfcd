/*
 * A menu item view that inflates a checkbox layout into the base item view and keeps that checkbox
 * in step with the item. Binding first tints the checkbox from the item style and then runs the
 * base binding. Enabled and checked changes go both to the base view and to the checkbox.
 */
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import org.nornevo.R;

public class SublimeCheckboxItemView extends SublimeBaseItemView {

    private CheckBox checkBox;

    public SublimeCheckboxItemView(Context context) {
        this(context, null);
    }

    public SublimeCheckboxItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SublimeCheckboxItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view, so initViews must run after this call, or
        // findViewById would not find the checkbox.
        LayoutInflater.from(context).inflate(R.layout.sublime_menu_checkbox_item_content, this, true);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        checkBox = (CheckBox) findViewById(R.id.checkbox_ctrl);
    }

    @Override
    public void bind(SublimeMenuItem itemData, ItemStyle style) {
        setCheckableItemTintList(style.getCheckableItemTintList());

        super.bind(itemData, style);
    }

    @SuppressWarnings("deprecation")
    public void setCheckableItemTintList(ColorStateList colors) {
        // Lollipop and later tint the button directly, while older versions wrap a drawable with
        // DrawableCompat and tint the wrapper. If the drawable resource loads as null, the
        // checkbox keeps its current button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            checkBox.setButtonTintList(colors);
        else {
            Drawable originalDrawable = getResources().getDrawable(R.drawable.checkbox_pre_lollipop);
            if (originalDrawable != null) {
                Drawable wrapDrawable = DrawableCompat.wrap(originalDrawable);
                DrawableCompat.setTintList(wrapDrawable, colors);
                checkBox.setButtonDrawable(wrapDrawable);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        checkBox.setEnabled(enabled);
    }

    @Override
    public void setItemChecked(boolean checked) {
        super.setItemChecked(checked);

        checkBox.setChecked(checked);
    }
}

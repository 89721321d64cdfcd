// Stand-in for SublimeNavigationView's SublimeBaseItemView (not served): the row a drawer entry is
// drawn in. initViews() adds the title; bind() shows an entry with a style.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SublimeBaseItemView extends LinearLayout {

    private TextView title;

    public SublimeBaseItemView(Context context) {
        this(context, null, 0);
        initViews();
    }

    public SublimeBaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
    }

    protected void initViews() {
        if (title == null) {
            title = new TextView(getContext());
            addView(title, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void bind(SublimeMenuItem itemData, ItemStyle style) {
        if (title != null) title.setText(itemData.getTitle());
        setItemChecked(itemData.isChecked());
    }

    public void setItemChecked(boolean checked) {
        setActivated(checked);
    }
}

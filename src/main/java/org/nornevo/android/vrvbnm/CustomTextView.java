package org.nornevo.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the profile screen declares for the VIP name line; the screen uses only
 * TextView's own members on it.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor, so the XML declaration needs it.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

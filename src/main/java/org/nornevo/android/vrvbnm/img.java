package org.nornevo.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view the profile screens declare for avatars and badges; the screens use only
 * ImageView's own members on it.
 */
public class img extends ImageView {

    public img(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor; without it the XML declaration would fail to
     * inflate.
     */
    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public img(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

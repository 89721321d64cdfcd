package org.nornevo.chatui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder class for list items
 *
 */

public class ItemViewHolder {
    /**
     * Cached views for one list row.
     */
    public ImageView iconView;
    public TextView textView;
}

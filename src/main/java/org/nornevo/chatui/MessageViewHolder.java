package org.nornevo.chatui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Message View holder for chat's avatars, status, time and nickname
 *
 */
public class MessageViewHolder {
    /**
     * Views are cached here so a recycled row skips repeated lookups.
     */
    public TextView timeView;
    public TextView nameView;
    public ImageView statusView;
    public ImageView avatarView;

}

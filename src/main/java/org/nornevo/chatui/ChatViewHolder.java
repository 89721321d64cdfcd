package org.nornevo.chatui;

import android.widget.ImageView;

import org.nornevo.chatui.state.ChatState;

/**
 * Cached views plus the chat state of one row.
 */
public class ChatViewHolder {

    public ImageView avatarView;
    public ImageView statusView;
    public ChatState state;


}

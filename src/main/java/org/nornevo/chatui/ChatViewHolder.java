/*
 * Holds an avatar view, a status view and a Smack chat state.
 */
package org.nornevo.chatui;

import android.widget.ImageView;

import org.jivesoftware.smackx.ChatState;

public class ChatViewHolder {

    public ImageView avatarView;
    public ImageView statusView;
    public ChatState state;


}

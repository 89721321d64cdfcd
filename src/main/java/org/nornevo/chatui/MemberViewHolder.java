/*
 * Plain holder for the views of one room-occupant row, with public fields, no logic, and each
 * field null until some code assigns it.
 */
package org.nornevo.chatui;

import android.widget.ImageView;
import android.widget.TextView;

import org.nornevo.android.kmal.RainbowTextViewz;

/**
 * Cached views of one room-occupant row.
 */
public class MemberViewHolder {
    public TextView nameView;
    public RainbowTextViewz rainbowNameView;
    public TextView statusView;
    public TextView counterView;
    public ImageView statusIcon;
    public ImageView avatarView;
    public ImageView clientIcon;
    public ImageView blockIcon;
    public ImageView badgeView;
}

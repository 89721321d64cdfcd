/*
 * Dialog button handler that saves "@" as the imgchatx preference and then has the activity reload
 * its chat background.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;

class ResetBackgroundListener implements DialogInterface.OnClickListener {
    final MenuSelectionListener menuListener;
    ResetBackgroundListener(MenuSelectionListener menu){
        menuListener=menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityChatDetails.melodyService.savePreference("imgchatx", "@");

        menuListener.activity.loadChatBackground();
}}

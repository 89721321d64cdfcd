/*
 * Switches the chat screen to the conversation picked from a dialog list backed by a
 * ConversationAdapter. It passes the current account and the picked jid as intent extras and
 * finishes the current screen, so the new chat replaces it instead of stacking on top.
 */
package org.nornevo.android.Chats;

import android.content.DialogInterface;
import android.content.Intent;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.ui.adapters.ConversationAdapter;

import org.jivesoftware.smack.util.StringUtils;
import org.nornevo.ui.toast.ToastHelper;

class ChatSelectListener implements DialogInterface.OnClickListener {
    final MenuSelectionListener owner;
    final ConversationAdapter adapter;

    ChatSelectListener(MenuSelectionListener menuSelectionListener, ConversationAdapter conversationAdapter) {
        this.owner = menuSelectionListener;
        this.adapter = conversationAdapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String jid = this.adapter.getItem(i).jid;
        Intent intent = null;
        // A jid containing conference with no resource part is treated as a room; the switch is
        // refused with an error toast unless the current account has already joined that room.
        if ((jid.contains("conference")) && (StringUtils.parseResource(jid) == "")) {
            if (!ActivityChatDetails.melodyService.getJoinedRooms(MelodyService.currentAccount).containsKey(jid)) {
                ToastHelper.showError(ActivityChatDetails.instance, this.owner.activity.getString(R.string.Imnotconnectedtotheroom));
                return;
            }
            // Room chats are started from the service context, other chats from the current
            // activity.
            intent = new Intent(ActivityChatDetails.melodyService, ActivityChatDetails.class);
        } else {
            intent = new Intent(this.owner.activity, ActivityChatDetails.class);
        }
        intent.putExtra("account", MelodyService.currentAccount);
        intent.putExtra("jid", jid);
        this.owner.activity.startActivity(intent);
        this.owner.activity.finish();
    }
}

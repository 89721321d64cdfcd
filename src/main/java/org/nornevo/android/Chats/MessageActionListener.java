/*
 * Runs the action picked from a menu on one chat message: quote, copy or reply. The chosen item is
 * matched by comparing its title with localized strings, and the result goes into the shared
 * message input or the clipboard. Quote and copy then leave selection mode by setting
 * selectionMode to single, deselecting the message and refreshing both the message list and the
 * options menu; reply leaves the selection as it is.
 */
package org.nornevo.android.Chats;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.common.menu.MenuList;
import org.nornevo.common.menu.MenuListItem;

import org.jivesoftware.smack.util.StringUtils;
import org.nornevo.ui.toast.ToastHelper;

final class MessageActionListener implements MenuList.MenuItemListener {
    final MenuList list;
    final ChatDetailsInfo info;
    /**
     * The message body that quote, copy and reply act on.
     */
    final String text;

    MessageActionListener(MenuList menuList, ChatDetailsInfo chatInfo, String text) {
        this.list = menuList;
        this.info = chatInfo;
        this.text = text;
    }

    @Override
    public void onActionSelected(MenuList source, int pos, int actionId) {
        MenuListItem item = this.list.getItem(pos);
        // Branches are chosen by title text, not by id, so renaming these strings changes which
        // branch runs, and an item matching none of them does nothing.
        if (item.getTitle().equals(MeloDyTalkApp.getStringById(R.string.quotation))) {
            // In a group chat the sender is the message's display name: sender nick and text hi
            // give "nick: hi" plus a newline, which replaces anything already typed.
            if (ActivityChatDetails.isGroupChat) {
                String sender = this.info.getDisplayName();
                ActivityChatDetails.messageInput.setText(sender + ": " + this.text + '\n');
                ActivityChatDetails.selectionMode = ActivityChatDetails.SelectionMode.single;
                this.info.setSelected(false);
                ActivityChatDetails.messageAdapter.notifyDataSetChanged();
                ActivityChatDetails.instance.invalidateOptionsMenu();
                return;
            }
            EditText editText = ActivityChatDetails.messageInput;
            StringBuilder quote = new StringBuilder();
            // In a one-to-one chat the sender is the contact's display name for incoming messages
            // and the local part of the current account for outgoing ones.
            if (!this.info.isOutgoing()) {
                quote.append(MeloDyTalkApp.getDisplayName(ActivityChatDetails.chatContact, ActivityChatDetails.ChatConstants.chatJid));
            } else {
                quote.append(StringUtils.parseName(MelodyService.currentAccount));
            }
            quote.append(": ").append(this.text).append("\n");
            editText.setText(quote.toString());
            ActivityChatDetails.selectionMode = ActivityChatDetails.SelectionMode.single;
            this.info.setSelected(false);
            ActivityChatDetails.messageAdapter.notifyDataSetChanged();
            ActivityChatDetails.instance.invalidateOptionsMenu();
        } else if (item.getTitle().equals(MeloDyTalkApp.getStringById(R.string.copy))) {
            // The clip uses the message text both as its label and as its single plain-text item.
            ClipData clipData = new ClipData(this.text, new String[]{"text/plain"}, new ClipData.Item(this.text));
            ((ClipboardManager) ActivityChatDetails.instance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
            ToastHelper.showSuccess(ActivityChatDetails.instance, MeloDyTalkApp.getStringById(R.string.Textcopied));
            ActivityChatDetails.selectionMode = ActivityChatDetails.SelectionMode.single;
            this.info.setSelected(false);
            ActivityChatDetails.messageAdapter.notifyDataSetChanged();
            ActivityChatDetails.instance.invalidateOptionsMenu();
        } else if (item.getTitle().equals(MeloDyTalkApp.getStringById(R.string.Reply))) {
            // Reply inserts "name:" plus a newline at the cursor instead of replacing what is
            // already typed.
            int selectionEnd = ActivityChatDetails.messageInput.getSelectionEnd();
            String input = ActivityChatDetails.messageInput.getText().toString();
            String senderName = this.info.getDisplayName();
            String reply = (input.length() > 0 ? new StringBuilder("") : new StringBuilder(""))
                    .append(senderName).append(":\n").toString();
            // Add a separating space when the character before the cursor is not one
            String res = selectionEnd > 0 && input.length() > 0 && !input.substring(selectionEnd - 1, selectionEnd).equals(" ")
                    ? new StringBuilder().append(input.substring(0, selectionEnd)).append(" ").append(reply).append(input.substring(selectionEnd)).toString()
                    : new StringBuilder().append(input.substring(0, selectionEnd)).append(reply).append(input.substring(selectionEnd)).toString();
            // Example: input "hi" with the cursor at 2 and sender nick gives "hi nick:\n"; with
            // the cursor at 0 no space is added and the reply goes first; the cursor is then moved
            // to the end.
            ActivityChatDetails.messageInput.setText(res);
            ActivityChatDetails.messageInput.setSelection(ActivityChatDetails.messageInput.getText().length());
        }
    }
}

/*
 * Applies a room nickname change and keeps the app's copies of the nick in step. It reads the new
 * nick through the listener held by the owning thread, asks the MultiUserChat to change it, then
 * writes it to ActivityChatDetails.nickname, the activity preferences, the service's joined-room
 * entry, the RoomItem in AppRegistry.roomStore and the per-room nick preference. If the change
 * throws XMPPException, the same places are written with the old nick instead.
 */
package org.nornevo.android.Chats;

import android.content.Context;
import android.content.SharedPreferences;

import org.nornevo.android.room.RoomItem;
import org.nornevo.android.talk.AppRegistry;

import org.jivesoftware.smack.XMPPException;

class NicknameUpdateTask implements Runnable {
    final NicknameChangeThread thread;

    NicknameUpdateTask(NicknameChangeThread nicknameChangeThread) {
        this.thread = nicknameChangeThread;
    }

    @Override
    public void run() {
        NicknameSaveClickListener listener = this.thread.owner;
        String newNick = listener.input.getText().toString();
        // An empty entry or an unchanged nick does nothing at all, so no request is made.
        if (newNick.length() > 0 && !newNick.equals(listener.oldNick)) {
            try {
                // Only this call can throw XMPPException, and nothing local is written until it
                // returns.
                listener.chat.changeNickname(newNick);
                ActivityChatDetails.nickname = newNick;
                ActivityChatDetails.preferences.edit().putString("some_key", newNick).apply();
                if (listener.service.getJoinedRooms(listener.account).containsKey(listener.jid)) {
                    // The joined-room entry receives the new nick through setVersion.
                    listener.service.getJoinedRooms(listener.account).get(listener.jid).setVersion(newNick);
                }
                RoomItem roomInfo = AppRegistry.roomStore.getRoom(listener.jid);
                if (roomInfo != null) {
                    roomInfo.nick = newNick;
                }
                SharedPreferences sharedPreferences = listener.activity.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                // The key nick_ plus room jid is written once for each stored key that contains
                // that text, so it is only updated when such a key already exists.
                for (String key : sharedPreferences.getAll().keySet()) {
                    if (key.contains("nick_" + listener.jid)) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("nick_" + listener.jid, newNick);
                        edit.apply();
                    }
                }
            } catch (XMPPException e) {
                // The rollback writes the previous nick to the same places, so local state goes
                // back to it.
                ActivityChatDetails.nickname = listener.oldNick;
                ActivityChatDetails.preferences.edit().putString("some_key", listener.oldNick).apply();
                RoomItem roomInfo = AppRegistry.roomStore.getRoom(listener.jid);
                if (roomInfo != null) {
                    roomInfo.nick = listener.oldNick;
                }
                if (listener.service.getJoinedRooms(listener.account).containsKey(listener.jid)) {
                    listener.service.getJoinedRooms(listener.account).get(listener.jid).setVersion(listener.oldNick);
                }
                SharedPreferences sharedPreferences = listener.activity.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                for (String key : sharedPreferences.getAll().keySet()) {
                    if (key.contains("nick_" + listener.jid)) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("nick_" + listener.jid, listener.oldNick);
                        edit.apply();
                    }
                }
            }
        }
    }
}

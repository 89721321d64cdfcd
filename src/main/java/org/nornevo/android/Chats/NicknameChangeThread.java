package org.nornevo.android.Chats;

/**
 * Background thread that at once moves the nickname change onto the UI thread.
 */
class NicknameChangeThread extends Thread {
    final NicknameSaveClickListener owner;

    NicknameChangeThread(NicknameSaveClickListener nicknameSaveClickListener) {
        this.owner = nicknameSaveClickListener;
    }

    @Override
    public void run() {
        this.owner.activity.runOnUiThread(new NicknameUpdateTask(this));
    }
}

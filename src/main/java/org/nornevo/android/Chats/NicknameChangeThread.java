package org.nornevo.android.Chats;

/**
 * Background thread that runs the nickname change (a server round trip) off the UI thread.
 */
class NicknameChangeThread extends Thread {
    final NicknameSaveClickListener owner;

    NicknameChangeThread(NicknameSaveClickListener nicknameSaveClickListener) {
        this.owner = nicknameSaveClickListener;
    }

    @Override
    public void run() {
        new NicknameUpdateTask(this).run();
    }
}

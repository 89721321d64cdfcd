/*
 * Runnable whose run does nothing; it stores a MenuSelectionListener owner, but run does not use
 * it.
 */
package org.nornevo.android.Chats;

class NoOpRunnable implements Runnable {
    final MenuSelectionListener owner;

    NoOpRunnable(MenuSelectionListener menuSelectionListener) {
        this.owner = menuSelectionListener;
    }

    @Override
    public void run() {
    }
}

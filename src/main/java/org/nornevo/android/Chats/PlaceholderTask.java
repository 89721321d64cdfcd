/*
 * Runnable whose run method does nothing, so running it has no effect.
 */
package org.nornevo.android.Chats;

class PlaceholderTask implements Runnable {

    @Override
    public void run() {
    }
}

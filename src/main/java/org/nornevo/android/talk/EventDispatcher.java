package org.nornevo.android.talk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.nornevo.android.Chats.ChatDetailsInfo;

/**
 * Hands every event to every registered listener on the main thread. The id given when a listener
 * is added is kept as its tag; listeners pick the events they handle themselves.
 */
public class EventDispatcher {

    private final Map<ChatEventListener, Integer> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void addListener(ChatEventListener listener, int id) {
        listeners.put(listener, id);
    }

    public synchronized void removeListener(ChatEventListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(final int id, final String name, final Bundle params, final ChatDetailsInfo item) {
        // Calls from any other thread are re-posted to the main looper and return at once, so
        // listeners only ever run on the main thread, possibly after dispatch has returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(id, name, params, item);
                }
            });
            return;
        }
        List<ChatEventListener> targets;
        synchronized (this) {
            // Copy under the lock so a listener may add or remove listeners inside onEvent; a
            // listener removed during this pass still gets the current event.
            targets = new ArrayList<>(listeners.keySet());
        }
        for (ChatEventListener listener : targets) {
            listener.onEvent(id, name, params, item);
        }
    }
}

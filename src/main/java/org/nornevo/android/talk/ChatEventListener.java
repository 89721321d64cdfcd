package org.nornevo.android.talk;

import android.os.Bundle;

import org.nornevo.android.Chats.ChatDetailsInfo;

/**
 * Receives the events sent through AppRegistry.eventDispatcher; each implementer switches on the
 * event id.
 */
public interface ChatEventListener {
    /**
     * The id and name are the pair given to dispatch, such as 32 with ROSTER_LOADED.
     */
    void onEvent(int id, String name, Bundle params, ChatDetailsInfo item);
}

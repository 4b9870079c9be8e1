package com.renvivex.framework.fragment;

import android.app.Fragment;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;

/**
 * A fragment that posts to the bus and listens to it; its listeners are removed by action and
 * only its own.
 */
public class EventFragment extends Fragment {

    protected final String tag = getClass().getSimpleName();
    protected final String TAG = tag;

    protected void postEvent(EventMessage message, Object... args) {
        EventBus.getInstance().post(message, args);
    }

    /** Posts a request whose answer goes to the given listener alone. */
    protected void sendRequest(EventMessage message, EventListener listener, Object... args) {
        EventBus.getInstance().request(message, listener, args);
    }

    protected void registerListener(EventListener listener, String... actions) {
        EventBus.getInstance().addListener(this, listener, actions);
    }

    protected void unregisterListener(String... actions) {
        EventBus.getInstance().removeListener(this, actions);
    }

    protected boolean isAction(EventMessage message, String action) {
        return message != null && message.equals(action);
    }
}

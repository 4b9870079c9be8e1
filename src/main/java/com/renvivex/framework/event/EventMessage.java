package com.renvivex.framework.event;

import com.renvivex.framework.listener.EventListener;

/**
 * One posted action. Each instance is its own request: hashCode stays per instance, while equals
 * also matches the action string, so handlers compare it against their action constants.
 */
public class EventMessage {

    private String action;
    /** One-shot reply target of a request; null for a plain post. */
    private EventListener replyListener;

    public EventMessage(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    void setReplyListener(EventListener replyListener) {
        this.replyListener = replyListener;
    }

    synchronized EventListener takeReplyListener() {
        EventListener listener = replyListener;
        replyListener = null;
        return listener;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return o.equals(action);
        }
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "EventMessage{" + action + "}";
    }
}

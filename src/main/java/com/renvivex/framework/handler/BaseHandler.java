package com.renvivex.framework.handler;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;

/**
 * A class the bus builds on register(Class): its constructor declares the actions it serves, and
 * it answers through dispatch.
 */
public abstract class BaseHandler {

    protected final String tag = getClass().getSimpleName();
    protected final String TAG = tag;
    protected final EventBus bus;

    public BaseHandler(EventBus bus) {
        this.bus = bus;
    }

    public BaseHandler(EventBus bus, String... actions) {
        this(bus);
        bus.subscribe(this, actions);
    }

    public abstract void onEvent(EventMessage message, Object... args);

    /** Answers the message's requester, or else every listener of its action. */
    protected void dispatch(EventMessage message, Object... args) {
        bus.dispatch(message, args);
    }

    /** The same as dispatch, under the name the media and sharing handlers use. */
    protected void publish(EventMessage message, Object... args) {
        dispatch(message, args);
    }

    protected boolean matches(EventMessage message, String action) {
        return message != null && message.equals(action);
    }

    /** Called when the bus drops this handler. */
    public void destroy() {
        onDestroy();
    }

    public void onDestroy() {
    }
}

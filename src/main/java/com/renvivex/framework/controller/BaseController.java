/*
 * Bus handler whose subclasses implement onAction. onEvent is final and forwards straight to it,
 * so every posted message for the declared actions reaches onAction on the bus worker thread.
 * notifyAction and isAction are other names for dispatch and matches.
 */
package com.renvivex.framework.controller;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

/**
 * A handler that acts on a request and reports through notifyAction.
 */
public abstract class BaseController extends BaseHandler {

    public BaseController(EventBus bus, String... actions) {
        super(bus, actions);
    }

    @Override
    public final void onEvent(EventMessage message, Object... args) {
        onAction(message, args);
    }

    public abstract void onAction(EventMessage message, Object... args);

    protected void notifyAction(EventMessage message, Object... args) {
        dispatch(message, args);
    }

    protected boolean isAction(EventMessage message, String action) {
        return matches(message, action);
    }
}

/*
 * Same shape as BaseController without its helpers: the final onEvent hands each message to
 * onAction, and answers go through the inherited dispatch.
 */
package com.renvivex.framework.handler;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;

/**
 * A handler whose entry point is onAction.
 */
public abstract class BaseActionHandler extends BaseHandler {

    public BaseActionHandler(EventBus bus, String... actions) {
        super(bus, actions);
    }

    @Override
    public final void onEvent(EventMessage message, Object... args) {
        onAction(message, args);
    }

    public abstract void onAction(EventMessage message, Object... args);
}

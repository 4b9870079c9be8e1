/*
 * Bus handler for background work: the final onEvent forwards each message to handleEvent on the
 * bus worker thread, and when the bus drops it, destroy calls onDestroy, which calls release.
 */
package com.renvivex.framework.module;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

/**
 * A handler that does background work; it publishes its results and release frees it.
 */
public abstract class BaseModule extends BaseHandler {

    public BaseModule(EventBus bus, String... actions) {
        super(bus, actions);
    }

    @Override
    public final void onEvent(EventMessage message, Object... args) {
        handleEvent(message, args);
    }

    public abstract void handleEvent(EventMessage message, Object... args);

    protected boolean isAction(EventMessage message, String action) {
        return matches(message, action);
    }

    /**
     * A subclass that overrides onDestroy without calling super skips release.
     */
    @Override
    public void onDestroy() {
        release();
    }

    public void release() {
    }
}

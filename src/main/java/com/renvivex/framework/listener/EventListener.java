package com.renvivex.framework.listener;

import com.renvivex.framework.event.EventMessage;

/**
 * Receives the actions it was registered for, on the main thread.
 */
public interface EventListener {
    void onEvent(EventMessage message, Object... args);
}

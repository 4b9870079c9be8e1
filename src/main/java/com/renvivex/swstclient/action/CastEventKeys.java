package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

/**
 * The desktop cast's actions. A post of one reaches the main screen and the cast screen through
 * this handler, which forwards it to their listeners.
 */
public class CastEventKeys extends BaseHandler {
    private static final String PREFIX = CastEventKeys.class.getName() + ".";

    /** With the display's ScreenCastMessage. */
    public static final String ACTION_START_DESKTOP_CAST_MESSAGE = PREFIX + "action_start_desktop_cast_message";
    public static final String ACTION_START_DESKTOP_CAST = PREFIX + "action_start_desktop_cast";
    public static final String ACTION_STOP_DESKTOP_CAST = PREFIX + "action_stop_desktop_cast";

    public CastEventKeys(EventBus bus) {
        super(bus, ACTION_START_DESKTOP_CAST_MESSAGE, ACTION_START_DESKTOP_CAST, ACTION_STOP_DESKTOP_CAST);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        dispatch(message, args);
    }
}

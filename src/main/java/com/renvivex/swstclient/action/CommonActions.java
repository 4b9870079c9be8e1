package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

/**
 * App-wide actions that any screen may post and listen for; this handler hands each post on to
 * the listeners.
 */
public class CommonActions extends BaseHandler {
    private static final String PREFIX = CommonActions.class.getName() + ".";

    /** A logout is done and the login screen is up: the screens of the old session close. */
    public static final String ACTION_LOGOUT_FINISHED = PREFIX + "action_logout_finished";

    public CommonActions(EventBus bus) {
        super(bus, ACTION_LOGOUT_FINISHED);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        dispatch(message, args);
    }
}

/*
 * Declares four show-screen action names and registers them with the base handler through its
 * constructor. onAction compares an incoming message against each name in order and passes the
 * message and its arguments to dispatch on the first match.
 */
package com.renvivex.swstclient.action2;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseActionHandler;
import com.renvivex.log.Logger;

/**
 * Routes the four show-screen actions declared below to dispatch; any other action is
 * ignored.
 */
public class ActionHandler extends BaseActionHandler {

    /**
     * Each name is this class's fully qualified name, a dot and a suffix, for example
     * com.renvivex.swstclient.action2.ActionHandler.action_show_bind, so an equal suffix declared
     * in another class gives a different name.
     */
    private static final String actionPrefix = ActionHandler.class.getName() + ".";

    public static final String actionShowBind = actionPrefix + "action_show_bind";
    public static final String actionShowPassword = actionPrefix + "action_show_password";
    public static final String actionShowSettings = actionPrefix + "action_show_settings";
    public static final String actionShowRegister = actionPrefix + "action_show_register";

    public ActionHandler(EventBus eventBus) {
        // All four names go to the base constructor, so a new action constant must be listed here
        // as well.
        super(eventBus, actionShowBind,
                actionShowPassword, actionShowSettings, actionShowRegister);
    }

    @Override
    public void onAction(EventMessage message, Object... args) {
        // Messages without an action stop here, before any comparison.
        if (message == null || message.getAction() == null) {
            return;
        }
        if (message.equals(actionShowBind)) {
            dispatch(message, args);
        } else if (message.equals(actionShowPassword)) {
            Logger.debug(TAG, "onHandleAction ACTION_SHOW_PASSWORD");
            dispatch(message, args);
        } else if (message.equals(actionShowSettings)) {
            dispatch(message, args);
        } else if (message.equals(actionShowRegister)) {
            dispatch(message, args);
        }
    }
}

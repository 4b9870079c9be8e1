/*
 * Forwards requests to show the update dialog from the event bus to this handler's listeners
 * without changing them.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

public class UpdateDialogHandler extends BaseHandler {
    private static final String PREFIX = UpdateDialogHandler.class.getName() + ".";

    public static final String ACTION_SHOW_UPDATE_DIALOG = PREFIX + "action_show_update_dialog";

    public UpdateDialogHandler(EventBus eventBus) {
        super(eventBus,
                ACTION_SHOW_UPDATE_DIALOG);
    }

    @Override
    public void onEvent(EventMessage action, Object... param) {
        if (action.equals(ACTION_SHOW_UPDATE_DIALOG)) {
            // param is already an Object[], so Java passes it through as the varargs array itself
            // and keeps the original arguments unwrapped.
            dispatch(action, param);
        }
    }
}

package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.profile.UserProfile;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.LoginHelper;

/**
 * Account steps that are not a single server call: the launch, which sends the crash logs of
 * earlier runs, and the logout, which ends the session on the server and on the phone and closes
 * the main screen.
 */
public class AccountActions extends BaseHandler {
    private static final String PREFIX = AccountActions.class.getName() + ".";

    public static final String ACTION_APP_LAUNCHED = PREFIX + "action_app_launched";
    public static final String ACTION_LOGOUT = PREFIX + "action_logout";

    public AccountActions(EventBus bus) {
        super(bus, ACTION_APP_LAUNCHED, ACTION_LOGOUT);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        if (matches(message, ACTION_APP_LAUNCHED)) {
            bus.post(new EventMessage(UserActionHandler.ACTION_SUNDAY));
        } else if (matches(message, ACTION_LOGOUT)) {
            bus.post(new EventMessage(UserActionHandler.ACTION_LOGOUT), ((UserProfile) args[0]).getToken());
            LoginHelper.clearLoginInfo();
            UserSession.getInstance().update(new UserInfoChangedEvent());
            bus.post(new EventMessage(ClientActions.ACTION_LOGOUT));
        }
    }
}

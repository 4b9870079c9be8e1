/*
 * Defines the string keys of the connection and main-screen events and hands all of them to the
 * base handler in the constructor. Each key is the class name, a dot and a lowercase suffix. So
 * ClientActions.ACTION_LOGOUT is a different key from the ACTION_LOGOUT keys of AccountActions and
 * UserActionHandler, though the suffix is the same. onEvent keeps no state, so a post is handled
 * the same way each time.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

/**
 * The connection's and the main screen's actions. Posts of them reach the screens through this
 * handler, which forwards each one to its listeners; a heartbeat timeout is reported as a lost
 * connection.
 */
public class ClientActions extends BaseHandler {
    /**
     * For example, actionStartConnect becomes
     * com.renvivex.swstclient.action.ClientActions.action_start_connect, because getName gives the
     * full name of this top-level class.
     */
    private static final String PREFIX = ClientActions.class.getName() + ".";

    public static final String actionStartConnect = PREFIX + "action_start_connect";
    public static final String actionConnectSuccess = PREFIX + "action_connect_success";
    public static final String actionConnectFailed = PREFIX + "action_connect_failed";
    public static final String actionConnectError = PREFIX + "action_connect_error";
    public static final String actionConnectionClosed = PREFIX + "action_connection_closed";
    public static final String actionConnectionLost = PREFIX + "action_connection_lost";
    public static final String actionNetworkChanged = PREFIX + "action_network_changed";
    public static final String actionActivationState = PREFIX + "action_activation_state";
    public static final String actionShowErrorDialog = PREFIX + "action_show_error_dialog";
    public static final String actionDisconnect = PREFIX + "action_disconnect";
    public static final String actionConnectViewVisibility = PREFIX + "action_connect_view_visibility";
    /**
     * Registered so that it reaches onEvent, but it is never passed on under its own key; a
     * listener must listen for actionConnectionLost to learn of a timeout.
     */
    public static final String ACTION_HEARTBEAT_TIMEOUT = PREFIX + "action_heartbeat_timeout";
    public static final String ACTION_LOGOUT = PREFIX + "action_logout";
    public static final String ACTION_GRANT_RESULT = PREFIX + "action_grant_result";
    public static final String ACTION_ACCESS_DENIED = PREFIX + "action_access_denied";
    public static final String ACTION_LOCK_HINT = PREFIX + "action_lock_hint";
    public static final String ACTION_RECEIVER_TYPE = PREFIX + "action_receiver_type";
    public static final String ACTION_SET_MIRRORING_MODE = PREFIX + "action_set_mirroring_mode";
    public static final String ACTION_SET_MIRRORING_ENABLED = PREFIX + "action_set_mirroring_enabled";
    public static final String ACTION_REFRESH_FUNCTIONS = PREFIX + "action_refresh_functions";
    public static final String ACTION_CONNECTION_STATE = PREFIX + "action_connection_state";
    public static final String ACTION_CHECK_CONNECTION = PREFIX + "action_check_connection";
    public static final String ACTION_CLOSE_ACTIVITY = PREFIX + "action_close_activity";
    public static final String ACTION_STOP_SCREEN = PREFIX + "action_stop_screen";
    public static final String ACTION_EXIT = PREFIX + "action_exit";
    public static final String ACTION_REGISTER_NOW = PREFIX + "action_register_now";

    public ClientActions(EventBus bus) {
        // All 26 keys declared above are handed to the base constructor, each once, including
        // ACTION_HEARTBEAT_TIMEOUT, which onEvent treats on its own.
        super(bus, actionStartConnect, actionConnectSuccess, actionConnectFailed, actionConnectError,
                actionConnectionClosed, actionConnectionLost, actionNetworkChanged,
                actionActivationState, actionShowErrorDialog, actionDisconnect,
                actionConnectViewVisibility, ACTION_HEARTBEAT_TIMEOUT, ACTION_LOGOUT,
                ACTION_GRANT_RESULT, ACTION_ACCESS_DENIED, ACTION_LOCK_HINT, ACTION_RECEIVER_TYPE,
                ACTION_SET_MIRRORING_MODE, ACTION_SET_MIRRORING_ENABLED, ACTION_REFRESH_FUNCTIONS,
                ACTION_CONNECTION_STATE, ACTION_CHECK_CONNECTION, ACTION_CLOSE_ACTIVITY,
                ACTION_STOP_SCREEN, ACTION_EXIT, ACTION_REGISTER_NOW);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        // The timeout becomes a new actionConnectionLost message with no arguments. Any args
        // posted with the timeout are dropped, and listeners can't tell a timeout from a lost
        // connection posted directly.
        if (matches(message, ACTION_HEARTBEAT_TIMEOUT)) {
            dispatch(new EventMessage(actionConnectionLost));
        } else {
            // Every other key, actionConnectionLost posted directly included, goes on with its own
            // message and arguments unchanged.
            dispatch(message, args);
        }
    }
}

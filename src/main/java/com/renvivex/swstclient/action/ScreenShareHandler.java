/*
 * Drives a screen-share session from the client over command type 6. A start event sends a share
 * request carrying the authorize mode. Depending on its result code, the reply either connects the
 * video client to the returned port, or disconnects it and dispatches one of several failure
 * events. Connection, direction-change and deny events turn into outbound type-6 commands or are
 * passed on unchanged. The overridden hooks supply ScreenShareBase with the exit, close and
 * resolution action names and with the command type.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.ScreenUtils;

public class ScreenShareHandler extends ScreenShareBase {
    /**
     * Orientation value sent with the first window-direction message after the connection
     * succeeds.
     */
    public static final int ORIENTATION_DEFAULT = 1;

    private static final String PREFIX = ScreenShareHandler.class.getName() + ".";
    public static final String ACTION_EXIT = PREFIX + "action_exit";
    public static final String ACTION_RECEIVE = PREFIX + "action_receive";
    public static final String ACTION_CHANGE_DIRECTION = PREFIX + "action_change_direction";
    public static final String ACTION_CONNECT_SUCCESS = PREFIX + "action_connect_success";
    public static final String ACTION_CONNECT_FAILED = PREFIX + "action_connect_failed";


    public static final String ACTION_START = PREFIX + "action_start";
    public static final String ACTION_START_FAIL = PREFIX + "action_start_fail";

    public static final String ACTION_START_SUCCESS = PREFIX + "action_start_success";

    public static final String ACTION_RESPONSE_SUCCESS = PREFIX + "action_response_success";
    public static final String ACTION_RESPONSE_FAILURE = PREFIX + "action_response_failure";
    public static final String ACTION_RESPONSE_OUT_OF_RANGE = PREFIX + "action_response_out_of_range";
    public static final String ACTION_CHANGE_RESOLUTION = PREFIX + "action_change_resolution";
    public static final String ACTION_SERVER_EXIT = PREFIX + "action_server_exit";
    public static final String ACTION_SERVER_DENY = PREFIX + "action_server_deny";
    public static final String ACTION_SERVER_ASK_SCREEN = PREFIX + "action_server_ask_screen";
    public static final String ACTION_CLIENT_SCREEN_DENY = PREFIX + "action_client_screen_deny";

    public ScreenShareHandler(EventBus eventBus) {
        super(eventBus, ACTION_EXIT, ACTION_RECEIVE, ACTION_CHANGE_DIRECTION, ACTION_CONNECT_SUCCESS,
                ACTION_CONNECT_FAILED, ACTION_START, ACTION_START_SUCCESS, ACTION_RESPONSE_FAILURE,
                ACTION_RESPONSE_OUT_OF_RANGE, ACTION_CHANGE_RESOLUTION, ACTION_SERVER_EXIT,
                ACTION_START_FAIL, ACTION_SERVER_DENY, ACTION_RESPONSE_SUCCESS, ACTION_SERVER_ASK_SCREEN, ACTION_CLIENT_SCREEN_DENY);
    }

    @Override
    public void onEvent(EventMessage action, Object... param) {
        if (action == null || action.getAction() == null) {
            return;
        }

        if (action.equals(ACTION_EXIT)) {
            stopScreenShare();
        } else if (action.equals(ACTION_RECEIVE)) {
            // Incoming protocol messages are passed to the inherited handleMessage.
            handleMessage(param);
        } else if (action.equals(ACTION_CHANGE_DIRECTION)) {
            // param must hold the orientation, width and height as Integers, in that order.
            sendWindowDirection(param);
        } else if (action.equals(ACTION_CONNECT_SUCCESS)) {
            // Once connected, the default orientation and the current screen size are sent before
            // the event is forwarded.
            sendWindowDirection(ORIENTATION_DEFAULT, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
            dispatch(action);
        } else if (action.equals(ACTION_CONNECT_FAILED)) {
            dispatch(action);
        } else if (action.equals(ACTION_START)) {
            // param[0] is wrapped as a one-element array, so sendShareRequest reads it back as its
            // own param[0] and casts it to Integer.
            sendShareRequest(param[0]);
        } else if (action.equals(ACTION_START_SUCCESS)) {
            dispatch(action);
        } else if (action.equals(ACTION_START_FAIL)) {
            // A failed start is relabelled in place as ACTION_SERVER_EXIT and sent with -1, so
            // listeners see it the same way as a server exit; the EventMessage object that was
            // passed in is itself changed.
            action.setAction(ACTION_SERVER_EXIT);
            dispatch(action, -1);
        } else if (action.equals(ACTION_CLIENT_SCREEN_DENY)) {
            sendDeny();
        }
    }

    private void sendWindowDirection(Object... params) {
        ScreenShareWindowDirection message = new ScreenShareWindowDirection();
        Integer orientation = (Integer) params[0];
        message.setOrientation(orientation);
        Integer screenWidth = (Integer) params[1];
        Integer screenHeight = (Integer) params[2];
        message.setScreenWidth(screenWidth);
        message.setScreenHeight(screenHeight);
        // Sent with a sequence number as type 6, sub-id 4; sub-id 1 is the deny below and sub-id 2
        // the share request.
        CommandSender.sendCommandWithSequence((byte) 6, (byte) 4, message);
    }

    private void sendDeny() {
        CommandSender.sendCommand((byte) 6, (byte) 1);
    }

    @Override
    protected void handleResponse(Message clientMessage) {
        ScreenShareResponse response = (ScreenShareResponse) clientMessage;
        switch (response.getResultType()) {
            case 1:
                // Result 1 opens the video client on the reply's port, passing 6, the same value
                // as the command type.
                VideoClient.getInstance().connect(response.getVideoPort(), 6);
                dispatch(new EventMessage(ACTION_RESPONSE_SUCCESS));
                break;
            case -102:
                // Every non-success result disconnects the video client before dispatching, so no
                // stream is left open after a refusal.
                VideoClient.getInstance().disconnect();
                dispatch(new EventMessage(ACTION_SERVER_DENY));
                break;
            case -101:
                VideoClient.getInstance().disconnect();
                dispatch(new EventMessage(ACTION_RESPONSE_OUT_OF_RANGE));
                break;
            case -100:
                VideoClient.getInstance().disconnect();
                dispatch(new EventMessage(ACTION_RESPONSE_FAILURE));
                break;
            default:
                VideoClient.getInstance().disconnect();
                String failReason = response.getFailReason();
                if (TextUtils.isEmpty(failReason)) {
                    // With no reason from the server, the event carries the app's unknown-failure
                    // string; otherwise the server text is passed on as is.
                    dispatch(new EventMessage(ACTION_RESPONSE_FAILURE), MyApplication.getInstance().getString(R.string.unknown_failure));
                } else {
                    dispatch(new EventMessage(ACTION_RESPONSE_FAILURE), failReason);
                }
        }
    }

    @Override
    protected String getExitAction() {
        return ACTION_SERVER_EXIT;
    }

    @Override
    protected String getCloseAction() {
        return ACTION_SERVER_ASK_SCREEN;
    }

    @Override
    protected String getResolutionAction() {
        return ACTION_CHANGE_RESOLUTION;
    }

    @Override
    protected byte getCommandType() {
        return 6;
    }

    private void sendShareRequest(Object... param) {
        ScreenShareRequest request = new ScreenShareRequest();
        request.setAuthorizeMode((Integer) param[0]);
        // Display mode is always 0 here; only the authorize mode comes from the caller.
        request.setDisplayMode(0);
        CommandSender.sendCommandWithSequence((byte) 6, (byte) 2, request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base cleanup runs first, then the shared video client is destroyed.
        VideoClient.getInstance().destroy();
    }
}

/*
 * Runs the client side of a remote-desktop session over the command channel. A prepare event sends
 * this screen's size and may arm a 10-second timeout on a main-looper Handler, while start and
 * stop events send type-4 commands. Incoming replies with id 101 either open the video connection
 * or become failure events. The only shared state is the pending timeout message (what 0x112): the
 * stop, failure-result, quit, success and destroy paths remove it, and if it fires first the
 * handler sends stop, disconnects and dispatches TIMEOUT.
 */
package com.renvivex.swstclient.action;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.connect.RemoteDesktopClient;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.upload.UploadManager;

public class RemoteDesktopHandler extends BaseHandler {
    private static final String PREFIX = RemoteDesktopHandler.class.getName() + ".";

    public static final String PREPARE_REQUEST = PREFIX + "prepare_request";
    public static final String START_REQUEST = PREFIX + "start_request";
    public static final String STOP_REQUEST = PREFIX + "stop_request";
    public static final String ACTION_RECEIVE = PREFIX + "action_receive";
    public static final String QUIT = PREFIX + "quit";
    public static final String KEYBOARD = PREFIX + "keyboard";
    public static final String OUT_OF_LIMITATION = PREFIX + "out_of_limitation";
    public static final String TIMEOUT = PREFIX + "timeout";
    public static final String SUCCESS = PREFIX + "success";
    public static final String FAIL = PREFIX + "fail";
    public static final String ACTION_SERVER_DENY = PREFIX + "action_server_deny";
    public static final String ACTION_SERVER_CLOSE = PREFIX + "action_server_close";

    /**
     * Delay in milliseconds for message 0x112, so a prepare that gets no answer for 10 seconds is
     * timed out.
     */
    private static final int TIMEOUT_MS = 10000;

    // 请求超时后停止远程桌面并通知
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is built on the main looper, so this runs on the main thread; on timeout
            // the stop command is sent before the video connection is closed, and TIMEOUT is
            // dispatched last.
            switch (msg.what) {
                case 0x112:
                    sendStop();
                    RemoteDesktopClient.getInstance().disconnect();
                    dispatch(new EventMessage(TIMEOUT));
                    break;
            }
        }
    };

    public RemoteDesktopHandler(EventBus eventBus) {
        super(eventBus, PREPARE_REQUEST, STOP_REQUEST, START_REQUEST, ACTION_RECEIVE, QUIT, KEYBOARD, OUT_OF_LIMITATION, TIMEOUT, SUCCESS, FAIL, ACTION_SERVER_DENY, ACTION_SERVER_CLOSE);
    }

    @Override
    public void onEvent(EventMessage action, Object... param) {
        if (action == null || action.getAction() == null) {
            return;
        }

        // The timeout is armed only when requests need no grant, so a prepare that waits for the
        // display's teacher has no deadline. Each prepare queues another 0x112, and a single removeMessages call
        // clears all of them.
        if (action.equals(PREPARE_REQUEST)) {
            dispatch(action);
            sendWindowSize();
            if (!UploadManager.getInstance().isWaitingForGrant()) {
                mainHandler.sendEmptyMessageDelayed(0x112, TIMEOUT_MS);
            }
        } else if (action.equals(START_REQUEST)) {
            sendStart();
        } else if (action.equals(STOP_REQUEST)) {
            // The stop path clears the pending timeout, closes the video connection first and sends
            // the stop command second, which is the reverse of the timeout path.
            mainHandler.removeMessages(0x112);
            RemoteDesktopClient.getInstance().disconnect();
            sendStop();
        } else if (action.equals(ACTION_RECEIVE)) {
            onActionReceive(param);
        } else if (action.equals(QUIT) || action.equals(KEYBOARD) || action.equals(TIMEOUT) || action.equals(OUT_OF_LIMITATION) || action.equals(SUCCESS)) {
            // These end states forward the event and drop any pending timeout so it cannot fire
            // after a result; OUT_OF_LIMITATION also reaches this branch from a -101 reply.
            dispatch(action);
            mainHandler.removeMessages(0x112);
        }
    }

    private void sendWindowSize() {
        WindowSize windowSize = new WindowSize();
        // Width is always the larger screen side and height the smaller, whatever the rotation: a
        // 1080 x 2340 screen is reported as width 2340, height 1080 in either orientation.
        int screenWidth = ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight() ? ScreenUtils.getScreenWidth() : ScreenUtils.getScreenHeight();
        int screenHeight = ScreenUtils.getScreenWidth() < ScreenUtils.getScreenHeight() ? ScreenUtils.getScreenWidth() : ScreenUtils.getScreenHeight();

        windowSize.setScreenWidth(screenWidth);
        windowSize.setScreenHeight(screenHeight);

        CommandSender.sendCommandWithSequence((byte) 4, (byte) 1, windowSize);
    }

    private void sendStart() {
        CommandSender.sendCommand((byte) 4, (byte) 2);
    }

    private void sendStop() {
        CommandSender.sendCommand((byte) 4, (byte) 3);
    }


    private void onActionReceive(Object... param) {
        // param[0] must be a protocol Message; only ids 101 and 103 are acted on.
        dispatchMessage((com.renvivex.easiair.protocol.Message) param[0]);
    }

    private void dispatchMessage(com.renvivex.easiair.protocol.Message message) {
        switch (message.getCommandId()) {
            case 101:
                handleRemoteDesktopResponse(message);
                break;
            case 103:
                // Id 103 must be a CloseBaseResponse, and its type value travels with
                // ACTION_SERVER_CLOSE.
                dispatch(new EventMessage(ACTION_SERVER_CLOSE), ((CloseBaseResponse) message).getType());
                break;
        }
    }

    private void handleRemoteDesktopResponse(com.renvivex.easiair.protocol.Message message) {
        RemoteDesktopResponse response = (RemoteDesktopResponse) message;
        if (response.getResultType() == 1) {
            // On success the video stream connects to the same host as the command connection, at
            // the port from the reply, and the remote screen size is posted through the shared
            // EventBus instance rather than through this handler's dispatch.
            RemoteDesktopClient.getInstance().connect(CommandClient.getInstance().getHost(), response.getVideoPort());
            EventBus.getInstance().post(new EventMessage(RemoteControlController.actionRemoteSize), response.getScreenWidth(), response.getScreenHeight());
        } else if (response.getResultType() == -101) {
            // Routed back through onEvent so that the limit case shares the
            // forward-and-cancel-timeout branch.
            onEvent(new EventMessage(OUT_OF_LIMITATION));
        } else if (response.getResultType() == -102) {
            mainHandler.removeMessages(0x112);
            // Senders below protocol version 2 get the generic refusal string, while version 2 and
            // above get a separate deny event with no text.
            if (message.getVersion() < 2) {
                dispatch(new EventMessage(FAIL), R.string.desktop_refuse);
            } else {
                dispatch(new EventMessage(ACTION_SERVER_DENY));
            }
        } else if (response.getResultType() == -100) {
            mainHandler.removeMessages(0x112);
            dispatch(new EventMessage(FAIL), R.string.desktop_failed);
        } else {
            // Unknown result codes fall back to the server's reason text, or to a generic string
            // when that text is null or empty.
            mainHandler.removeMessages(0x112);
            String failReason = response.getFailReason();
            if (TextUtils.isEmpty(failReason)) {
                dispatch(new EventMessage(FAIL), R.string.unknown_failure);
            } else {
                dispatch(new EventMessage(FAIL), failReason);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout here keeps it from sending stop or dispatching TIMEOUT
        // after the handler is gone.
        mainHandler.removeMessages(0x112);
        RemoteDesktopClient.getInstance().destroy();
    }
}

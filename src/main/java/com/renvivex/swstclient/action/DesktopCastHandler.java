/*
 * Connects desktop-cast protocol traffic with the app's event bus. Incoming command messages
 * arrive as ACTION_COMMAND events and are turned, by command id, into start, push-flow or stop
 * events. Events from the UI side either go back out as type-15 commands (the local IP and stream
 * port, or whether casting is running) or are passed through unchanged. The handler keeps no state
 * between events.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastPortMessage;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastStreamResponse;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.framework.event.EventBus;

public class DesktopCastHandler extends BaseHandler {
    /**
     * Prefixing with the full class name keeps these action strings apart from same-named ones in
     * other handlers, such as the action_receive defined by both RemoteDesktopHandler and
     * ScreenShareHandler.
     */
    private static final String PREFIX = DesktopCastHandler.class.getName() + ".";

    public static final String ACTION_COMMAND = PREFIX + "action_command";
    public static final String ACTION_START_SCREEN_CAST = PREFIX + "action_start_screen_cast";
    public static final String ACTION_STOP_DESKTOP_CAST_ACTIVITY = PREFIX + "action_stop_desktop_cast_activity";
    public static final String ACTION_RESPONSE_SCREEN_CAST = PREFIX + "action_response_screen_cast";
    public static final String ACTION_HIDE_LOADING_VIEW = PREFIX + "action_hide_loading_view";
    public static final String ACTION_STOP_SCREEN_CAST = PREFIX + "action_stop_screen_cast";
    public static final String ACTION_SEND_UNICAST_ADDR = PREFIX + "action_send_unicast_addr";
    public static final String ACTION_START_PUSH_FLOW = PREFIX + "action_start_push_flow";


    public DesktopCastHandler(EventBus eventBus) {
        // Only these five names are passed to the base class; the start, stop and push-flow names
        // are never listed, and this class only dispatches them.
        super(eventBus, ACTION_COMMAND, ACTION_RESPONSE_SCREEN_CAST, ACTION_HIDE_LOADING_VIEW, ACTION_STOP_DESKTOP_CAST_ACTIVITY, ACTION_SEND_UNICAST_ADDR);
    }

    @Override
    public void onEvent(EventMessage action, Object... param) {
        if (action == null || action.getAction() == null) {
            return;
        }
        if (matches(action, ACTION_COMMAND)) {
            // param[0] must be a protocol Message; anything else fails the cast.
            dispatchMessage((Message) param[0]);
        } else if (matches(action, ACTION_RESPONSE_SCREEN_CAST)) {
            sendCastingState((boolean) param[0]);
        } else if (matches(action, ACTION_HIDE_LOADING_VIEW)) {
            dispatch(action);
        } else if (matches(action, ACTION_STOP_DESKTOP_CAST_ACTIVITY)) {
            dispatch(action);
        } else if (matches(action, ACTION_SEND_UNICAST_ADDR)) {
            sendUnicastAddress((int) param[0]);
        }
    }

    /**
     * 发送单播地址
     */
    private void sendUnicastAddress(int streamPort) {
        DesktopCastPortMessage portMessage = new DesktopCastPortMessage();
        // The device address comes back as an int and is turned into text by IpUtils before it
        // goes into the message, next to the stream port from the event.
        portMessage.setIp(IpUtils.intToIp(ScreenUtils.getIpAddress()));
        portMessage.setPort(streamPort);
        CommandSender.sendCommandWithSequence((byte) 15, (byte) 1, portMessage);
    }

    /**
     * 发送是否正在投屏的消息
     */
    private void sendCastingState(boolean isCasting) {
        DesktopCastStreamResponse response = new DesktopCastStreamResponse();
        response.setIsCasting(isCasting);
        // Casting state goes out as type 15, sub-id 2, while the unicast address above uses sub-id
        // 1 of the same type.
        CommandSender.sendCommandWithSequence((byte) 15, (byte) 2, response);
    }

    private void dispatchMessage(Message msg) {
        switch (msg.getCommandId()) {
            case 101:
                dispatch(new EventMessage(ACTION_START_SCREEN_CAST), msg);
                break;
            case 102:
                // Id 102 must carry a DesktopCastPortMessage, and its IP and port are forwarded as
                // two separate event parameters; ids other than 101, 102 and 103 are dropped
                // without any event.
                notifyPushFlow((DesktopCastPortMessage)msg);
                break;
            case 103:
                dispatch(new EventMessage(ACTION_STOP_SCREEN_CAST), msg);
                break;
        }
    }

    private void notifyPushFlow(DesktopCastPortMessage portMessage) {
        dispatch(new EventMessage(ACTION_START_PUSH_FLOW), portMessage.getIp(), portMessage.getPort());
    }
}

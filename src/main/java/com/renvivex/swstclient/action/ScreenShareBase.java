/*
 * Holds the screen-share protocol steps shared by its subclasses. Start and stop requests go
 * through CommandSender under the command type the subclass supplies. Incoming messages are
 * filtered by sequence and routed by command ID either to the subclass's handleResponse or to
 * events named by the subclass's action getters.
 */
package com.renvivex.swstclient.action;

import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.transport.CommandSender;

public abstract class ScreenShareBase extends BaseHandler {

    public ScreenShareBase(EventBus bus) {
        super(bus);
    }

    public ScreenShareBase(EventBus bus, String... actions) {
        super(bus, actions);
    }

    protected void startScreenShare() {
        // 初始化
        ScreenShareRequest message = new ScreenShareRequest();
        // The display mode is fixed at 0 for every start request.
        message.setDisplayMode(0);
        // Start goes out with a fresh sequence. The logged sequence is the bound handleMessage
        // uses to drop older replies.
        CommandSender.sendCommandWithSequence(getCommandType(), (byte) 2, message);

        Logger.debug(tag, "limit to " + CommandClient.getInstance().getSequence() + " on start");
    }

    protected void stopScreenShare() {
        CommandSender.sendCommand(getCommandType(), (byte) 3);

        // Stop goes out without a new sequence, so the logged bound is whatever the last sequenced
        // command left.
        Logger.debug(tag, "limit to " + CommandClient.getInstance().getSequence() + " on stop");
    }

    protected void handleWindowSize(Message message) {
        WindowSize ws = (WindowSize) message;
        publish(new EventMessage(getResolutionAction()), ws.getScreenWidth(), ws.getScreenHeight());
    }

    protected void handleMessage(Object... args) {
        final Message message = (Message) args[0];

        // Drops a reply whose sequence is above 100 but below the current one. For example, with
        // the current sequence at 205, a reply at 150 is dropped, while one at 205 or at 50 is
        // handled.
        if (message.getSequence() < CommandClient.getInstance().getSequence() && message.getSequence() > 100) {
            Logger.debug(tag,
                    "receive seq: " + message.getSequence() + " current seq: " + CommandClient.getInstance()
                            .getSequence() + "\n" + "receive message id: " + message.getCommandId());
            return;
        }

        final byte commandId = message.getCommandId();

        Logger.debug(tag, "handleMessage: " + commandId);

        // Command IDs not listed here are ignored.
        switch (commandId) {
            case 102:
                handleResponse(message);
                break;
            case 105:
                handleWindowSize(message);
                break;
            case 103:
                // The message must be a CloseBaseResponse; its close type goes out with the exit
                // event.
                publish(new EventMessage(getExitAction()), ((CloseBaseResponse) message).getType());
                break;
            case 101:
                publish(new EventMessage(getCloseAction()));
                break;
        }
    }

    protected abstract void handleResponse(Message message);

    protected abstract String getCloseAction();

    protected abstract String getResolutionAction();

    protected abstract String getExitAction();

    protected abstract byte getCommandType();
}

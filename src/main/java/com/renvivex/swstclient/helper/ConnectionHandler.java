/*
 * Receives whole frames as byte arrays, decodes them with SWSTProtocolSdk.bufferToFrame under the
 * current host, and posts each message on the EventBus under an action chosen by its command type.
 * Type 1 is split further by command id, and some of those ids update DeviceSessionManager,
 * AppConfig and UploadManager before posting. setHost must be called before frames arrive, because
 * decoding and release are keyed by host. reset marks the coming close as intentional and releases
 * the SDK's state for the host. An exception closes the channel, which then goes through
 * channelInactive like any other close.
 */
package com.renvivex.swstclient.helper;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.connect.ReceiverInfo;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.DesktopCastHandler;
import com.renvivex.swstclient.action.FileUploadModule;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.ImagePlayController;
import com.renvivex.swstclient.action.ImageUploadController;
import com.renvivex.swstclient.action.QuizController;
import com.renvivex.swstclient.action.RemoteControlController;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.action.RemoteDesktopHandler;
import com.renvivex.swstclient.action.ScreenShareController;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.manager.DeviceSessionManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * The end of the command channel's pipeline: decodes each frame through SWSTProtocolSdk and hands
 * every message, by its command type, to the action its handler listens to. A channel the display
 * closes is reported as ClientActions.actionConnectionClosed.
 */
public class ConnectionHandler extends SimpleChannelInboundHandler<byte[]> {
    private static final String TAG = "ConnectionHandler";

    /**
     * Volatile because it is set by the caller's thread and read on Netty's event-loop thread.
     */
    private volatile String host;
    /** Set by reset(): a channel closed on purpose is not reported as closed by the display. */
    private volatile boolean released;

    public void setHost(String host) {
        this.host = host;
    }

    public void reset() {
        // The flag is set before the release, so the channelInactive that follows a deliberate
        // close sees it and stays silent.
        released = true;
        // If no host was ever set, there is no SDK state to release.
        if (host != null) {
            SWSTProtocolSdk.release(host);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, byte[] frame) {
        // A single frame can decode to several messages, which are routed in order; null means the
        // frame could not be decoded.
        Message[] messages = SWSTProtocolSdk.bufferToFrame(host, frame);
        // An undecodable frame is logged and skipped, and the channel stays open.
        if (messages == null) {
            Logger.error(TAG, "bad frame from " + host);
            return;
        }
        for (Message message : messages) {
            route(message);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The event is forwarded down the pipeline first, then closed is reported unless reset()
        // ran earlier.
        super.channelInactive(ctx);
        Logger.debug(TAG, "channel closed, released: " + released);
        if (!released) {
            post(ClientActions.actionConnectionClosed);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Logger.error(TAG, "command channel failed", cause);
        // Closing the channel triggers channelInactive, so an error surfaces as
        // actionConnectionClosed unless reset() has been called.
        ctx.close();
    }

    private void route(Message message) {
        // Types without a case, for example 2, 5, 10 and 12, only produce a warning, and the
        // message is dropped.
        switch (message.getCommandType()) {
            case 0:
                post(HeartbeatModule.ACTION_HEARTBEAT_RECEIVE);
                break;
            case 1:
                routeConnect(message);
                break;
            case 3:
                post(RemoteControlController.actionReceive, message);
                break;
            case 4:
                post(RemoteDesktopHandler.ACTION_RECEIVE, message);
                break;
            case 6:
                post(ScreenShareHandler.ACTION_RECEIVE, message);
                break;
            case 7:
                post(ScreenShareController.ACTION_RECEIVE, message);
                break;
            case 8:
                post(AvController.ACTION_RECEIVE, message);
                break;
            case 9:
                post(ImagePlayController.actionReceive, message);
                break;
            case 11:
                // FileUploadModule reads the display's upload answers under this action.
                post(FileUploadModule.ACTION_RECEIVE, message);
                break;
            case 13:
                post(QuizController.actionCommand, message);
                break;
            case 14:
                post(ImageUploadController.actionCommand, message);
                break;
            case 15:
                post(DesktopCastHandler.ACTION_COMMAND, message);
                break;
            default:
                Logger.warn(TAG, "no handler for command type " + message.getCommandType());
                break;
        }
    }

    /** 101: this phone let in or not; 102: another phone's change; 103: the display's kind. */
    private void routeConnect(Message message) {
        switch (message.getCommandId()) {
            case 101:
                // The manager decides the outcome from the message, and the boolean it returns is
                // what listeners receive.
                boolean granted = DeviceSessionManager.getInstance().handleGranted(message);
                post(ClientActions.ACTION_GRANT_RESULT, granted);
                break;
            case 102:
                // No event is posted for 102; the manager alone takes the report.
                DeviceSessionManager.getInstance().handleReport(message);
                break;
            case 103:
                // The cast assumes the SDK decodes command 103 into a ReceiverInfo; any other
                // class would throw here.
                ReceiverInfo info = (ReceiverInfo) message;
                // What the display is decides the screens' behaviour: its kind (2 is a display
                // running Android), its functions and whether files go through a relay.
                AppConfig.setTimeout(info.getReceiverType());
                // The static settings and upload capabilities are updated before the events are
                // posted, so listeners reacting to ACTION_RECEIVER_TYPE already see the new
                // values.
                AppConfig.maxConnections = info.getMaxConnections();
                UploadManager.getInstance().setCapabilities(info.getFunctions());
                post(ClientActions.ACTION_RECEIVER_TYPE, info.getReceiverType(), info.getReceiverId());
                post(ClientActions.actionActivationState, info.getActivation());
                break;
            default:
                Logger.warn(TAG, "no handler for connect command " + message.getCommandId());
                break;
        }
    }

    /**
     * Every action is wrapped in a fresh EventMessage, and the values go along as the event's
     * arguments.
     */
    private void post(String action, Object... args) {
        EventBus.getInstance().post(new EventMessage(action), args);
    }
}

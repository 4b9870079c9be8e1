/*
 * An outbound Netty encoder for the command channel that writes the bytes from
 * SWSTProtocolSdk.frameToBuffer for each Message into the outgoing buffer; the host is used only
 * to label error logs.
 */
package com.renvivex.swstclient.helper;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/** Turns each outgoing Message into its wire bytes through SWSTProtocolSdk. */
public class MessageEncoder extends MessageToByteEncoder<Message> {
    private static final String TAG = "MessageEncoder";
    /**
     * Used only in the log line; it stays null if setHost is never called.
     */
    private String host;

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) {
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(msg);
        // A message that cannot be encoded is logged with its command type and id, and no bytes
        // are written for it.
        if (bytes == null) {
            Logger.error(TAG, "cannot encode " + msg.getCommandType() + "/" + msg.getCommandId() + " for " + host);
            return;
        }
        out.writeBytes(bytes);
    }
}

/*
 * An outbound Netty encoder for a UDP channel that encodes each written Message with
 * SWSTProtocolSdk.frameToBuffer and sends the result as a datagram to the single address fixed at
 * construction.
 */
package com.renvivex.swstclient.helper;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;

import java.net.InetSocketAddress;
import java.util.List;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

/** Sends each Message written to the UDP channel as one datagram to the display's host and port. */
public class BroadcastHandler extends MessageToMessageEncoder<Message> {
    private final InetSocketAddress recipient;

    public BroadcastHandler(String host, int port) {
        // The address is resolved once here, and every packet from this handler goes to it.
        recipient = new InetSocketAddress(host, port);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) {
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(msg);
        // A message the SDK cannot encode yields null, and nothing is sent for it; unlike
        // MessageEncoder, this is not logged.
        if (bytes != null) {
            // wrappedBuffer wraps the array without copying it.
            out.add(new DatagramPacket(Unpooled.wrappedBuffer(bytes), recipient));
        }
    }
}

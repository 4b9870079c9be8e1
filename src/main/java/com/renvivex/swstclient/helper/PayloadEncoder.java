/*
 * Writes each outbound FrameData as its length, then its type, each as a 4-byte int, followed by
 * the first length bytes of its data. This is the layout PayloadDecoder reads. The FrameData then
 * goes back to FrameFactory's pool.
 */
package com.renvivex.swstclient.helper;

import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.model.FrameFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PayloadEncoder extends MessageToByteEncoder {
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        encodePacket(ctx, (FrameData)msg, out);
    }

    protected void encodePacket(ChannelHandlerContext ctx, FrameData pkt, ByteBuf out) {
        if (pkt == null) {
            throw new NullPointerException("package is null");
        }

        out.writeInt(pkt.getLength());
        out.writeInt(pkt.getType());
        out.writeBytes(pkt.getData(), 0, pkt.getLength());
        // Recycling comes after the bytes are copied into out, so the pooled buffer can be reused
        // at once.
        FrameFactory.recycle(pkt);
    }
}

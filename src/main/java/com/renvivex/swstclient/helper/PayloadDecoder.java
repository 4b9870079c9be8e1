/*
 * Cuts length-prefixed frames out of a Netty byte stream using the parent decoder, then reads each
 * frame as a 4-byte payload length, a 4-byte type and the payload bytes into a pooled FrameData.
 * Each parsed frame is passed to the optional listener and also returned down the pipeline. A
 * stated length that is negative, longer than the bytes left, or longer than the FrameData buffer
 * throws CorruptedFrameException. Before throwing, it returns the pooled object and releases the
 * frame.
 */
package com.renvivex.swstclient.helper;

import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.model.FrameFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class PayloadDecoder extends LengthFieldBasedFrameDecoder {
    private static final String TAG = "PayLoadDataDecoder";
    private PayloadListener listener;
    public interface PayloadListener {
        void onPayload(FrameData frameData);
    }

    public PayloadDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    public void setListener(PayloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if (in == null) {
            return null;
        }
        // super.decode returns null until a whole frame has arrived, and otherwise returns a
        // retained buffer that this method must release.
        Object obj = super.decode(ctx, in);
        if (obj == null) {
            return null;
        }
        ByteBuf buf = (ByteBuf) obj;
        FrameData f = FrameFactory.obtain();
        int payloadLen = buf.readInt();
        int type = buf.readInt();
        // Example: a frame that claims a payloadLen of 10 but has only 6 readable bytes after the
        // two ints is rejected rather than read past its end.
        if (payloadLen < 0 || payloadLen > buf.readableBytes() || payloadLen > f.getData().length) {
            FrameFactory.recycle(f);
            buf.release();
            throw new CorruptedFrameException("invalid payload length: " + payloadLen);
        }
        f.setLength(payloadLen);
        f.setType(type);
        buf.readBytes(f.getData(),0,payloadLen);
        buf.release();
        // The listener and the next handler receive the same FrameData instance.
        if (listener != null) {
            listener.onPayload(f);
        }
        return f;
    }
}

package com.renvivex.swstclient.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReceiverInfo;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import stubs.display.DisplayStandIn;

/** The command channel's decoder and encoder against the display stand-in over a real socket. */
public class FrameDecoderTest {

    @Test
    public void displayGreetsAndAnswersTheHeartbeat() throws Exception {
        DisplayStandIn display = new DisplayStandIn(0);
        display.start();
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ch.pipeline().addLast(new FrameDecoder(65536, 0, 4, 7, 0), new MessageEncoder(),
                                    new SimpleChannelInboundHandler<byte[]>() {
                                        @Override
                                        protected void channelRead0(ChannelHandlerContext ctx, byte[] frame) {
                                            Collections.addAll(received, SWSTProtocolSdk.bufferToFrame("127.0.0.1", frame));
                                        }
                                    });
                        }
                    }).connect("127.0.0.1", display.getPort()).sync().channel();
            channel.writeAndFlush(DisplayStandIn.header(new Message(), 0, 0, 0)).sync();

            assertTrue(((GrantedRequest) received.poll(5, TimeUnit.SECONDS)).isGranted());
            assertEquals(1, ((ReceiverInfo) received.poll(5, TimeUnit.SECONDS)).getReceiverId());
            Message answer = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(answer);
            assertEquals(0, answer.getCommandType());
            assertEquals(0, answer.getCommandId());
        } finally {
            group.shutdownGracefully();
            display.close();
        }
    }
}

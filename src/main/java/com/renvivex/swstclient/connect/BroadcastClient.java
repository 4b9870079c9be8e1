/*
 * Keeps one UDP channel for broadcasting messages, shared through a lazily created singleton.
 * start closes any earlier channel and group, builds a new event loop group and bootstrap with
 * broadcast enabled, and binds to a local port. The channel field is set only once that bind
 * succeeds, so send drops messages until then. The BroadcastHandler receives CommandClient's host
 * as it stands when start runs. destroy clears the singleton and then stops.
 */
package com.renvivex.swstclient.connect;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.helper.BroadcastHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

public class BroadcastClient {
    private static final String TAG = BroadcastClient.class.getSimpleName();
    private static volatile BroadcastClient instance = null;

    private Channel channel;
    private ChannelFuture bindFuture;
    private Bootstrap bootstrap;
    private EventLoopGroup group;

    private BroadcastClient() {}

    public static synchronized BroadcastClient getInstance() {
        if (instance == null) {
            instance = new BroadcastClient();
        }
        return instance;
    }

    /**
     * Reports only whether the singleton exists, not whether a channel is bound; it stays true
     * after stop and becomes false only after destroy.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    public void start(int port) {
        Logger.debug(TAG, "start at: " + port);
        // Each start stops the previous one and creates a new group.
        stop();
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new BroadcastHandler(CommandClient.getInstance().getHost(), port));
        // Port 0 lets the system pick a free local port; the port given to start goes to the
        // handler instead.
        bindFuture = bootstrap.bind(0);
        bindFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                handleResult(future);
            }

            public void handleResult(ChannelFuture future) {
                // A failed bind leaves channel null, so later send calls do nothing and no error
                // is reported.
                if (future.isSuccess()) {
                    channel = bindFuture.channel();
                }
            }
        });
    }

    public void send(Message message) {
        if (channel != null) {
            channel.writeAndFlush(message);
        }
    }

    public void stop() {
        if (channel != null) {
            channel.close();
        }
        if (bindFuture != null) {
            bindFuture.cancel(true);
        }
        // Fields are cleared even when nothing was open, so stop can run repeatedly, as start does
        // before each new bind.
        channel = null;
        bindFuture = null;
        if ( group != null) {
            group.shutdownGracefully();
        }
    }

    public void destroy() {
        synchronized (BroadcastClient.class) {
            instance = null;
        }
        stop();
    }
}

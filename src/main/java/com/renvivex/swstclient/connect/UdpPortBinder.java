/*
 * Binds a UDP socket and reports the local port it received through BindListener. bind asks for
 * port 0 so the system chooses a free port. On success storePort reads that port from the
 * channel's local address, and the listener is called in either case. The bound flag turns further
 * bindPort calls into no-ops until close clears it.
 */
package com.renvivex.swstclient.connect;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

/**
 * Binds a UDP socket only to learn a port number. The channel itself is not kept. The group is
 * created per instance, and again for a bind after close.
 */
public class UdpPortBinder {

    protected static final int DEFAULT_PORT = 0;
    private static final String TAG = UdpPortBinder.class.getSimpleName();
    /**
     * Zero until a bind succeeds; a failed bind leaves the previous value in place.
     */
    protected int port;
    private boolean bound;
    private BindListener listener;
    private EventLoopGroup group;

    public UdpPortBinder(BindListener listener) {
        this.listener = listener;
        group = new NioEventLoopGroup();
    }

    public void bind() {
        bindPort(DEFAULT_PORT);
    }

    public int getPort() {
        return port;
    }

    public interface BindListener {
        void onBound(boolean isSuccess, int port);
    }

    public void close() {
        // Shutting the group down also closes the channel bound on it.
        group.shutdownGracefully();
        bound = false;
    }

    /**
     * bound is set as soon as the bind starts, before it completes. A second call while one is
     * pending is therefore ignored, and so is a call after a failed bind, until close.
     */
    protected void bindPort(int port) {
        if (!bound) {
            if (group.isShuttingDown()) {
                group = new NioEventLoopGroup();
            }
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {}
                    });
            ChannelFuture channelFuture = bootstrap.bind(port);
            channelFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    handleResult(future);
                }

                public void handleResult(ChannelFuture channelFuture) {
                    if (channelFuture.isSuccess()) {
                        storePort(channelFuture);
                    }
                    if (listener != null) {
                        // On failure this passes the port stored earlier, which is 0 if no bind
                        // has succeeded.
                        listener.onBound(channelFuture.isSuccess(), UdpPortBinder.this.port);
                    }
                }
            });
            bound = true;
        }
    }

    private void storePort(ChannelFuture channelFuture) {
        InetSocketAddress addr = (InetSocketAddress)channelFuture.channel().localAddress();
        port = addr.getPort();
    }
}

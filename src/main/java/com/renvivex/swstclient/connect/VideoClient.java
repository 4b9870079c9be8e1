/*
 * Sends encoded video frames over one TCP connection, shared through a lazily created singleton
 * whose group and bootstrap are built once. connect drops any earlier connection and connects to
 * the host CommandClient holds. On completion, handleConnectResult records the channel or
 * disconnects, then posts a success or failure event chosen by the request type. send writes a
 * FrameData through the PayloadEncoder, but only once a channel is set. destroy clears the
 * singleton, disconnects and shuts the group down.
 */
package com.renvivex.swstclient.connect;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.ScreenShareController;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.helper.PayloadEncoder;
import com.renvivex.swstclient.model.FrameData;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

public class VideoClient {

    private static final String TAG = "VideoClient";

    private static final int CONNECT_TIMEOUT = 10000;

    private static volatile VideoClient instance = null;

    private ChannelFuture connectFuture;
    private Channel channel;
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    private boolean connected;
    /**
     * Rebuilt on every connect because it captures that call's requestType; disconnect removes
     * only the latest one.
     */
    private ChannelFutureListener connectListener;

    private VideoClient() {
        initBootstrap();
    }

    public static synchronized VideoClient getInstance() {
        if (instance == null) {
            instance = new VideoClient();
        }
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * The host is read from CommandClient when this is called. Any earlier connection or pending
     * connect is dropped first, so disconnect only has the latest one to remove.
     */
    public void connect(int port, final int requestType) {
        Logger.debug(TAG, "VideoClient " + "connectToServer: " + port + ", " + requestType);
        disconnect();
        connectFuture = bootstrap.connect(CommandClient.getInstance().getHost(), port);
        connectListener = new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future) {
                handleResult(future);
            }

            public void handleResult(ChannelFuture future) {
                handleConnectResult(requestType, future.isSuccess(), future.channel());
            }
        };
        // The listener is added after the connect has started. Netty runs a listener added to an
        // already completed future right away, so the result is not missed.
        connectFuture.addListener(connectListener);
    }

    private void initBootstrap() {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT)
                .handler(new ChannelInitializer() {

                    @Override
                    protected void initChannel(Channel ch) {
                        initPipeline((SocketChannel) ch);
                    }

                    protected void initPipeline(SocketChannel ch) {
                        ch.pipeline().addLast("encoder", new PayloadEncoder());
                    }
                });
    }

    /**
     * Runs on the event loop thread. The result goes to the handler of the request type.
     */
    private void handleConnectResult(int requestType, boolean success, Channel futureChannel) {
        if (success) {
            Logger.debug(TAG, "VideoClient connect success");
            connected = true;
            // The completed future's own channel, not the connectFuture field, which a later
            // connect or a disconnect may have replaced.
            channel = futureChannel;
        } else {
            Logger.debug(TAG, "VideoClient connect failed");
            // On failure the stored future is removed and cancelled too. Cancelling a completed
            // future has no effect, and the result event is still posted below.
            disconnect();
        }
        // the request type decides which side is told about the result
        switch (requestType) {
            case 6:
                notifyStartResult(success);
                break;
            case 7:
                notifyCaptureResult(success);
                break;
            // Other request types get no result event.
            default:
                break;
        }
    }

    private void notifyCaptureResult(boolean success) {
        if (success) {
            EventBus.getInstance().post(new EventMessage(ScreenShareController
                    .ACTION_CONNECT_SUCCESS));
        } else {
            EventBus.getInstance().post(new EventMessage(ScreenShareController
                    .ACTION_CONNECT_FAILED));
        }
    }

    private void notifyStartResult(boolean success) {
        if (success) {
            EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_CONNECT_SUCCESS));
        } else {
            EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_CONNECT_FAILED));
        }
    }

    public void send(FrameData frame, ChannelFutureListener listener) {
        if (channel != null) {
            if (listener == null) {
                channel.writeAndFlush(frame);
            } else {
                // The listener is attached to this frame's write future, so it learns whether that
                // single write succeeded. With no channel, neither the write nor the listener
                // happens.
                channel.writeAndFlush(frame).addListener(listener);
            }
        }
    }

    /**
     * True from a successful connect until the next disconnect, connect or destroy.
     */
    public boolean isConnected() {
        return connected;
    }

    public synchronized void disconnect() {
        Logger.debug(TAG, "VideoClient disconnect");
        // Cleared first so isConnected is false before the channel closes.
        connected = false;
        if (channel != null) {
            channel.close();
        }
        if (connectFuture != null) {
            // Removing the listener keeps the cancel from reaching handleConnectResult, which
            // would otherwise disconnect again and post a failure event.
            connectFuture.removeListener(connectListener);
            connectFuture.cancel(true);
        }
        channel = null;
        connectFuture = null;
    }

    public void destroy() {
        Logger.debug(TAG, "VideoClient destroy");
        synchronized (VideoClient.class) {
            instance = null;
        }
        disconnect();
        group.shutdownGracefully();
    }

}

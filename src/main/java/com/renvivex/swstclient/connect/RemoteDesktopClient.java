/*
 * Receives a remote desktop stream over TCP through one lazily created singleton. Its event loop
 * group and bootstrap are built once in the constructor and reused for every connect. Each new
 * channel gets a fresh PayloadDecoder wired to the frameListener set at that moment, so
 * setFrameListener has to be called before connect for frames to reach it. A successful connect
 * posts START_REQUEST and a failed one posts STOP_REQUEST on the EventBus. destroy also shuts the
 * group down, so connecting again needs a new getInstance.
 */
package com.renvivex.swstclient.connect;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.RemoteDesktopHandler;
import com.renvivex.swstclient.helper.PayloadDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

public class RemoteDesktopClient {

    private static final String TAG = "RemoteDesktopClient";

    /**
     * Applied as CONNECT_TIMEOUT_MILLIS, so a connect that has not completed within 8000 ms fails
     * and posts STOP_REQUEST.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int MAX_FRAME_LENGTH = 3145728;
    private static final int LENGTH_FIELD_OFFSET = 0;
    private static final int LENGTH_FIELD_LENGTH = 4;
    private static final int LENGTH_ADJUSTMENT = 4;

    private static volatile RemoteDesktopClient instance = null;

    private ChannelFuture connectFuture;
    private Channel channel;
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    private PayloadDecoder frameDecoder;
    private PayloadDecoder.PayloadListener frameListener;

    private RemoteDesktopClient() {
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
                        ChannelPipeline pipeline = ch.pipeline();
                        // frameDecoder is overwritten for each channel, so disconnect detaches the
                        // listener only from the most recent channel's decoder.
                        frameDecoder = new PayloadDecoder(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET,
                                LENGTH_FIELD_LENGTH, LENGTH_ADJUSTMENT, 0);
                        frameDecoder.setListener(frameListener);
                        pipeline.addLast("decode", frameDecoder);
                    }
                });
    }

    public static synchronized RemoteDesktopClient getInstance() {
        if (instance == null) {
            instance = new RemoteDesktopClient();
        }
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Not synchronized. A second call first disconnects the earlier attempt or channel. A port of
     * -1 does nothing.
     */
    public void connect(String host, int port) {
        if (port != -1) {
            Logger.debug(TAG, "remote connectToServer: " + port);
            disconnect();
            connectFuture = bootstrap.connect(host, port);
            connectFuture.addListener(connectListener);
        }
    }

    public synchronized void disconnect() {
        Logger.debug(TAG, "remote client disconnect");
        if (connectFuture != null) {
            // Removing the listener first keeps the cancellation from posting STOP_REQUEST.
            connectFuture.removeListener(connectListener);
            connectFuture.cancel(true);
        }
        if (channel != null) {
            channel.close();
        }
        // Detaching keeps frames from a closing channel away from the caller. The listener is not
        // restored here; the next channel's new decoder reads frameListener again.
        if (frameDecoder != null) {
            frameDecoder.setListener(null);
        }
        channel = null;
        connectFuture = null;
    }

    public void destroy() {
        synchronized (RemoteDesktopClient.class) {
            instance = null;
        }
        disconnect();
        group.shutdownGracefully();
    }

    public void setFrameListener(PayloadDecoder.PayloadListener frameListener) {
        this.frameListener = frameListener;
    }

    private ChannelFutureListener connectListener = new ChannelFutureListener() {

        @Override
        public void operationComplete(ChannelFuture future) {
            handleResult(future);
        }

        public void handleResult(ChannelFuture future) {
            if (future != null) {
                if (future.isSuccess()) {
                    channel = future.channel();
                    EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.START_REQUEST));
                } else if (!future.isSuccess()) {
                    EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.STOP_REQUEST));
                }
            }
        }
    };
}

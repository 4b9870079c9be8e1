/*
 * Holds the single TCP command connection and the host that the broadcast and video clients read.
 * connect rebuilds the event loop group, bootstrap, encoder and connection handler, then starts
 * the connection. The listener sets channel and connected and posts a success or failure event on
 * the EventBus. disconnect resets the sequence to 100 and clears host, channel and the connected
 * flag. send writes only after a successful connect has set the channel.
 */
package com.renvivex.swstclient.connect;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.helper.ConnectionHandler;
import com.renvivex.swstclient.helper.FrameDecoder;
import com.renvivex.swstclient.helper.MessageEncoder;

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

public class CommandClient {

    private static final String TAG = "CommandClient";

    private static volatile CommandClient instance = null;

    private Bootstrap bootstrap;
    private ChannelFuture connectFuture;
    private Channel channel;
    private MessageEncoder encoder;
    private ConnectionHandler connectionHandler;
    private String host;
    private boolean connected;
    private int sequence = 100;
    private EventLoopGroup workerGroup;

    private CommandClient() {}

    public synchronized static CommandClient getInstance() {
        if (instance == null) {
            instance = new CommandClient();
        }
        return instance;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Pre-increments, so after a reset to 100 the next call returns 101.
     */
    public int nextSequence() {
        return ++sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public String getHost() {
        return host;
    }

    /**
     * initBootstrap runs even when port is -1, so a fresh event loop group replaces the previous
     * one although nothing connects.
     */
    public synchronized void connect(String host, int port) {
        initBootstrap();
        if (port != -1) {
            Logger.debug(TAG, "connectToServer: " + host + ", " + port);
            connectFuture = bootstrap.connect(host, port);
            connectFuture.addListener(connectListener);
            // The host is stored only when a connection is attempted. The handler and encoder
            // receive it as well, because initBootstrap has just replaced them.
            this.host = host;
            connectionHandler.setHost(host);
            encoder.setHost(host);
        }
    }

    /**
     * Shuts the previous group down and replaces the group, handler and encoder references.
     */
    private void initBootstrap() {
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        workerGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        connectionHandler = new ConnectionHandler();
        encoder = new MessageEncoder();
        bootstrap.group(workerGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer() {

                    @Override
                    protected void initChannel(Channel ch) {
                        initPipeline((SocketChannel) ch);
                    }

                    protected void initPipeline(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Order matters here. Inbound bytes pass the decoder before they reach
                        // connectionHandler, and writes from the channel pass through the encoder
                        // on their way out.
                        pipeline.addLast("decoder", new FrameDecoder(65536, 0, 4, 7, 0));
                        // The same encoder and handler instances are added to every channel this
                        // bootstrap creates.
                        pipeline.addLast("encoder", encoder);
                        pipeline.addLast(connectionHandler);
                    }
                });
    }

    public void send(Message message) {
        if (channel != null) {
            channel.writeAndFlush(message);
        }
    }

    public ChannelFuture getConnectFuture() {
        return connectFuture;
    }

    public synchronized void disconnect() {
        Logger.debug(TAG, "disConnect");
        // Resetting here makes the first nextSequence after a reconnect return 101.
        sequence = 100;
        if (connectionHandler != null) {
            connectionHandler.reset();
        }
        if (channel != null) {
            Logger.debug(TAG, "disConnect close");
            channel.close();
        }
        if (connectFuture != null) {
            // The listener is removed before cancelling so that the cancelled attempt does not
            // post actionConnectFailed.
            connectFuture.removeListener(connectListener);
            connectFuture.cancel(true);
        }
        host = null;
        channel = null;
        connectFuture = null;
        connected = false;
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Clears the singleton first so the next getInstance builds a fresh client, then disconnects
     * this one.
     */
    public void destroy() {
        Logger.debug(TAG, "client destroy");
        synchronized (CommandClient.class) {
            instance = null;
        }
        disconnect();
    }

    /**
     * One listener instance serves every connect, so disconnect can remove it by reference.
     */
    private ChannelFutureListener connectListener = new ChannelFutureListener() {

        @Override
        public void operationComplete(ChannelFuture future) {
            handleResult(future);
        }

        // Runs on the event loop thread, outside the object lock. connected is true before the
        // success event is posted.
        public void handleResult(ChannelFuture future) {
            if (future != null) {
                if (future.isSuccess()) {
                    channel = future.channel();
                    connected = true;
                    EventBus.getInstance().post(new EventMessage(ClientActions.actionConnectSuccess));
                } else {
                    Logger.debug(TAG, "channelFuture failed");
                    EventBus.getInstance().post(new
                            EventMessage(ClientActions.actionConnectFailed));
                }
            }
        }
    };
}

package com.renvivex.swstclient.core;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.EventKeys;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.transport.CommandSender;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a connected session alive: sends a heartbeat every HEARTBEAT_INTERVAL_S through
 * HeartbeatModule and arms its timeout, which each heartbeat from the display re-arms. While the
 * session lasts it also sends this phone's answers to other phones' requests (1/1).
 */
public class ConnectManager {

    private static final long HEARTBEAT_INTERVAL_S = 5;

    private static volatile ConnectManager instance;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ConnectManager");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> heartbeats;

    private final EventListener answerListener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... args) {
            CommandSender.sendCommandWithSequence((byte) 1, (byte) 1, (Message) args[0]);
        }
    };

    private ConnectManager() {
    }

    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        reset();
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_HEARTBEAT_RECEIVE));
        heartbeats = timer.scheduleWithFixedDelay(
                () -> EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_HEARTBEAT_SEND)),
                0, HEARTBEAT_INTERVAL_S, TimeUnit.SECONDS);
        EventBus.getInstance().addListener(this, answerListener, EventKeys.ACTION_ANSWER_REQUEST);
    }

    /** Stops the heartbeats and the timeout, so a closed session is not reported as lost. */
    public synchronized void reset() {
        EventBus.getInstance().removeListener(this, EventKeys.ACTION_ANSWER_REQUEST);
        if (heartbeats != null) {
            heartbeats.cancel(false);
            heartbeats = null;
            EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_RESET_HEARTBEAT));
        }
    }
}

/*
 * Keeps a 20-second watchdog on a private HandlerThread that fires when no heartbeat reply comes
 * in time. Each received heartbeat cancels the pending timeout and schedules a new one, a reset
 * only cancels it, and sending just posts the heartbeat command. When the timeout message runs and
 * the module is not locked, a timeout action is posted to the EventBus singleton. The lock flag is
 * set through its own action and read on the worker thread.
 */
package com.renvivex.swstclient.action;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.module.BaseModule;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.transport.CommandSender;

/**
 * Heartbeat module
 */
public class HeartbeatModule extends BaseModule {
    private static final String ACTION_PREFIX = HeartbeatModule.class.getName() + ".";
    public static final String ACTION_HEARTBEAT_SEND = ACTION_PREFIX + "action_heartbeat_send";
    public static final String ACTION_HEARTBEAT_RECEIVE = ACTION_PREFIX + "action_heartbeat_receive";
    public static final String ACTION_RESET_HEARTBEAT = ACTION_PREFIX + "action_reset_heartbeat";

    public static final String ACTION_LOCK_HEARTBEAT = ACTION_PREFIX + "action_lock_heartbeat";

    private static final int HEARTBEAT_TIMEOUT_MS = 20 * 1000;
    private static final int MSG_HEARTBEAT_TIMEOUT = 291;

    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Volatile because handleEvent writes it and handleMessage reads it on the worker thread.
     */
    private volatile boolean locked;

    public HeartbeatModule(EventBus bus) {
        super(bus, ACTION_HEARTBEAT_SEND, ACTION_HEARTBEAT_RECEIVE, ACTION_RESET_HEARTBEAT,
            ACTION_LOCK_HEARTBEAT);
        workerThread = new HandlerThread(tag);
        workerThread.start();
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int msgId = msg.what;
                if (msgId == MSG_HEARTBEAT_TIMEOUT) {
                    if (!locked) {
                        Logger.error(tag, "heart beat time out");
                        EventBus.getInstance().post(new EventMessage(ClientActions.ACTION_HEARTBEAT_TIMEOUT));
                    }
                }
            }
        };
    }

    @Override
    public void handleEvent(EventMessage event, Object... obj) {
        if (event == null || event.getAction() == null) {
            return;
        }
        if (event.equals(ACTION_HEARTBEAT_SEND)) {
            sendHeartbeat();
        } else if (event.equals(ACTION_HEARTBEAT_RECEIVE)) {
            startHeartbeat();
        } else if (event.equals(ACTION_RESET_HEARTBEAT)) {
            resetHeartbeat();
        } else if (event.equals(ACTION_LOCK_HEARTBEAT)) {
            // obj[0] must be a Boolean; while it is true, a timeout that comes due is dropped and
            // not rescheduled.
            this.locked = (Boolean) obj[0];
        }
    }

    private void resetHeartbeat() {
        handler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
    }

    private void startHeartbeat() {
        // Removing first keeps at most one timeout pending, so each reply moves the deadline to 20
        // s after the latest reply.
        handler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TIMEOUT, HEARTBEAT_TIMEOUT_MS);
    }

    private void sendHeartbeat() {
        CommandSender.postCommand((byte) 0, (byte) 0);
    }

    @Override
    public void release() {
        super.release();
        // Quitting stops the worker's looper, so a timeout still queued is not delivered.
        workerThread.quit();
    }
}

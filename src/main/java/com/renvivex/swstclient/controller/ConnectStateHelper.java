package com.renvivex.swstclient.controller;

import android.os.Handler;
import android.os.Looper;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ClientActions;

/**
 * The usage limit of a display that is not activated: a session started on it ends after
 * LIMIT_MINUTES, the figure the connect page's tip names. The page stops the count when the
 * display reports itself activated or the session ends first.
 */
public class ConnectStateHelper {

    public static final int LIMIT_MINUTES = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable limitReached = new Runnable() {
        @Override
        public void run() {
            EventBus.getInstance().post(new EventMessage(ClientActions.actionDisconnect));
        }
    };

    public void start() {
        handler.removeCallbacks(limitReached);
        handler.postDelayed(limitReached, LIMIT_MINUTES * 60 * 1000L);
    }

    public void stop() {
        handler.removeCallbacks(limitReached);
    }
}

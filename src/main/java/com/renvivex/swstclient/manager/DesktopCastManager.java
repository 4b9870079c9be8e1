/*
 * Holds two process-wide flags for the desktop cast screen in one lazily created instance.
 * startDesktopCastActivity opens DesktopCastActivity only while started is false.
 * stopDesktopCastActivity posts ACTION_STOP_DESKTOP_CAST on the shared event bus only while
 * started is true. Only setStarted changes started, so the code that shows or closes the screen
 * must keep it current.
 */
package com.renvivex.swstclient.manager;

import android.content.Context;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.CastEventKeys;
import com.renvivex.swstclient.activity.DesktopCastActivity;

public class DesktopCastManager {

    private static final String TAG = DesktopCastManager.class.getSimpleName();
    /**
     * volatile lets the double-checked lock in getInstance hand out a fully built instance.
     */
    private static volatile DesktopCastManager instance = null;

    /** 是否停止 */
    private boolean stopped;
    /** 是否已经启动 */
    private boolean started;

    public static DesktopCastManager getInstance() {
        if (instance == null) {
            synchronized (DesktopCastManager.class) {
                if (instance == null) {
                    instance = new DesktopCastManager();
                }
            }
        }
        return instance;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void startDesktopCastActivity(Context context, ScreenCastMessage info) {
        Logger.debug(TAG, "startDesktopCastActivity");
        // Cleared even when the screen is already open, so isStopped reads false after any start
        // request.
        stopped = false;
        if (!isStarted()) {
            Logger.debug(TAG, "startDesktopCastActivityStartedDesktopCaseActivity !");
            DesktopCastActivity.start(context, info);
        }
    }

    public void stopDesktopCastActivity() {
        Logger.debug(TAG, "stopDesktopCastActivity");
        // Set before the started check, so isStopped reads true even when no event is posted.
        stopped = true;
        if (isStarted()) {
            Logger.debug(TAG, "stopDesktopCastActivity isStartedDesktopCaseActivity");
            EventBus.getInstance().post(new EventMessage(CastEventKeys.ACTION_STOP_DESKTOP_CAST));
        } else {
            Logger.debug(TAG, "stopDesktopCastActivity !isStartedDesktopCaseActivity");
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void release() {

    }
}

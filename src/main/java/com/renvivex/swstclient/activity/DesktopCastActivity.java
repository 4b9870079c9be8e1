/*
 * Shows the display's desktop cast full screen on the phone. The static start method launches it,
 * and onCreate and onDestroy tell DesktopCastManager whether the screen is running. While it runs,
 * ACTION_STOP_DESKTOP_CAST makes it finish.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.CastEventKeys;
import com.renvivex.swstclient.manager.DesktopCastManager;

/**
 * The display's desktop cast on the phone, full screen. DesktopCastManager starts it and learns
 * from here whether it runs, so that a stop request reaches it as ACTION_STOP_DESKTOP_CAST.
 */
public class DesktopCastActivity extends BaseFunctionActivity implements EventListener {

    /**
     * The ScreenCastMessage is only written to the debug log; the intent carries no extras.
     */
    public static void start(Context context, ScreenCastMessage info) {
        Logger.debug("DesktopCastActivity", "start: " + info);
        Intent starter = new Intent(context, DesktopCastActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as a service or the application.
        if (!(context instanceof Activity)) {
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is marked as started before the stop listener is registered; onDestroy
        // clears the mark after unregistering.
        DesktopCastManager.getInstance().setStarted(true);
        registerListener(this, CastEventKeys.ACTION_STOP_DESKTOP_CAST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListener(CastEventKeys.ACTION_STOP_DESKTOP_CAST);
        DesktopCastManager.getInstance().setStarted(false);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        if (isAction(message, CastEventKeys.ACTION_STOP_DESKTOP_CAST)) {
            finish();
        }
    }

    /**
     * Full screen, with no top bar: getTopBarView returns null.
     */
    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected View getTopBarView() {
        return null;
    }
}

package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.transport.ScreenUtils;

/**
 * Base of the app's screens: bus access with listeners scoped to this screen, and a top bar drawn
 * under a transparent status bar. It is the cancel listener of its loading dialogs: cancelling
 * one drops the account request in flight.
 */
public abstract class BaseActivity extends Activity implements DialogInterface.OnCancelListener {

    protected final String TAG = getClass().getSimpleName();

    /** The view under the status bar, or null for a screen without a top bar. */
    protected abstract View getTopBarView();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        refreshTopBar();
    }

    protected void refreshTopBar() {
        View topBar = getTopBarView();
        if (topBar != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            topBar.setPadding(topBar.getPaddingLeft(), ScreenUtils.getStatusBarHeight(this),
                    topBar.getPaddingRight(), topBar.getPaddingBottom());
        }
    }

    protected void postEvent(EventMessage message, Object... args) {
        EventBus.getInstance().post(message, args);
    }

    /** Posts a request whose answer goes to the given listener alone. */
    protected void sendRequest(EventMessage message, EventListener listener, Object... args) {
        EventBus.getInstance().request(message, listener, args);
    }

    protected void registerListener(EventListener listener, String... actions) {
        EventBus.getInstance().addListener(this, listener, actions);
    }

    protected void unregisterListener(String... actions) {
        EventBus.getInstance().removeListener(this, actions);
    }

    protected boolean isAction(EventMessage message, String action) {
        return message != null && message.equals(action);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        postEvent(new EventMessage(UserActionHandler.ACTION_CANCEL_REQUEST));
    }
}

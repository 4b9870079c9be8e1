/*
 * Abstract click listener whose subclasses forward any arguments to an optional ActionCallback.
 * dispatch does nothing until setListener supplies one, and does nothing again once it is set to
 * null.
 */
package com.renvivex.swstclient.listener;

import android.view.View;

public abstract class CallbackClickListener implements View.OnClickListener {
    private ActionCallback listener;

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    public void dispatch(Object... args) {
        if (listener != null) {
            listener.onAction(args);
        }
    }

    public interface ActionCallback {
        void onAction(Object... args);
    }
}

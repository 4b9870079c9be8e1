/*
 * A singleton that holds the app id and two callbacks, and delivers AuthMessage objects to them
 * through a Handler. dispatch posts a message, and CallbackHandler then sends SessionResult
 * instances to the session callback and every other message to the result callback, skipping
 * whichever is unset. Callbacks are looked up when the message is handled, not when it is posted,
 * so a callback set in between receives it.
 */
package com.renvivex.library.authlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class UcLoginManager {
    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile UcLoginManager instance = null;

    private Handler handler;
    private ResultCallback resultCallback;
    private SessionCallback sessionCallback;
    private Context context;
    private String appId = "";

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity. appId
     * comes from the manifest meta-data RENVIVEX_UC_APP_ID, or is empty if that is absent.
     */
    private UcLoginManager(Context context) {
        this.context = context.getApplicationContext();
        // The Handler is made with no Looper argument, so it binds to the calling thread's Looper.
        // The first getInstance call must run on a thread that has one, and the callbacks later
        // run on that thread.
        handler = new CallbackHandler(this);
        Object appId = PackageUtils.getMetaData(context, "RENVIVEX_UC_APP_ID");
        this.appId = appId == null ? "" : appId.toString();
    }

    static UcLoginManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UcLoginManager.class) {
                if (instance == null) {
                    // Only the first caller's Context is used; later calls get this same instance
                    // whatever they pass.
                    instance = new UcLoginManager(context);
                }
            }
        }
        return instance;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    final String getAppId() {
        return appId;
    }

    final void dispatch(AuthMessage authMessage) {
        Message message = handler.obtainMessage();
        message.obj = authMessage;
        handler.sendMessage(message);
    }

    final void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

    final void setSessionCallback(SessionCallback callback) {
        this.sessionCallback = callback;
    }

    final Context getContext() {
        return context;
    }

    interface ResultCallback {
        void onResult(AuthMessage authMessage);
    }

    interface SessionCallback {
        void onSessionResult(SessionResult result);
    }

    static final class CallbackHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the manager alive on their own; if it
         * has been collected, the message is dropped.
         */
        private WeakReference<UcLoginManager> ownerRef;

        CallbackHandler(UcLoginManager owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            UcLoginManager owner = ownerRef.get();
            if (owner != null) {
                // msg.obj is cast without a check, so only AuthMessage objects may reach this
                // handler. A null obj fails the instanceof test and is passed as null to the
                // result callback.
                AuthMessage authMessage = (AuthMessage) msg.obj;
                if (authMessage instanceof SessionResult) {
                    if (owner.sessionCallback != null) {
                        owner.sessionCallback.onSessionResult((SessionResult) authMessage);
                    }
                } else {
                    if (owner.resultCallback != null) {
                        owner.resultCallback.onResult(authMessage);
                    }
                }
            }
        }
    }
}

package com.renvivex.swstclient.transport;

import android.app.Activity;

import com.renvivex.swstclient.application.MyApplication;

/**
 * Starts another screen from an activity only when that can work: a closing activity starts
 * nothing, and one in the background waits until it is back on screen.
 */
public final class ActivityGuard {

    private ActivityGuard() {
    }

    /**
     * Returns false when the caller may start at once. Otherwise the guard has taken over: the
     * action runs when the activity starts again, or onDropped (may be null) when it is gone.
     */
    public static boolean guard(final Activity activity, final Runnable action, final Runnable onDropped) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (onDropped != null) {
                onDropped.run();
            }
            return true;
        }
        if (!MyApplication.isInBackground()) {
            return false;
        }
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity started) {
                if (started == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    action.run();
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    if (onDropped != null) {
                        onDropped.run();
                    }
                }
            }
        });
        return true;
    }
}

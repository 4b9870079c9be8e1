/*
 * Collects each activity that starts while a lifecycle callback is registered, in one static list
 * shared by all callers; finishAllActivities finishes those not already finishing and then calls
 * release, which ends recording and empties the list.
 */
package com.renvivex.swstclient.transport;

import android.app.Activity;

import com.renvivex.swstclient.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens of one function flow, so leaving the flow can close all of them. Recording
 * runs from prepare() to release(); a screen counts once it has started.
 */
public final class ActivityUtil {

    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    private static LifecycleAdapter recorder;

    private ActivityUtil() {
    }

    public static void prepare() {
        // Repeated prepare calls register only one recorder.
        if (recorder == null) {
            recorder = new LifecycleAdapter() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // onActivityStarted fires on every return to the screen, so without this check
                    // an activity would be listed once per start.
                    if (!ACTIVITIES.contains(activity)) {
                        ACTIVITIES.add(activity);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    ACTIVITIES.remove(activity);
                }
            };
            MyApplication.getInstance().registerActivityLifecycleCallbacks(recorder);
        }
    }

    public static void release() {
        if (recorder != null) {
            MyApplication.getInstance().unregisterActivityLifecycleCallbacks(recorder);
            recorder = null;
        }
        ACTIVITIES.clear();
    }

    public static void finishAllActivities() {
        // Walks a copy so the list cannot change while it is walked.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Unregisters the recorder and empties the list, so finished activities are not held once
        // their screens close.
        release();
    }
}

package com.renvivex.swstclient.transport;

import android.app.Activity;
import android.os.SystemClock;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.model.DataStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage statistics. The analytics service is not part of this build, so every record goes to the
 * log; nothing leaves the phone.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    /** DataStore flag set when a session ends: the next function opened is a first use. */
    private static final String FIRST_USE_FLAG = "client_first_use_function";

    private static final Map<String, Long> PAGE_STARTS = new ConcurrentHashMap<>();

    private Analytics() {
    }

    public static void trackEvent(String event) {
        Logger.info(TAG, "event " + event);
    }

    public static void onEventWithValue(String event, String key, String value) {
        Logger.info(TAG, "event " + event + " " + key + "=" + value);
    }

    /**
     * startTime is a SystemClock.elapsedRealtime() value.
     */
    public static void trackDuration(String event, long startTime) {
        Logger.info(TAG, "event " + event + " duration=" + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    /**
     * Reports the time since the start stored in DataStore under key, then clears it so the next
     * run stores a new start.
     */
    public static void reportRunningTime(String key) {
        Object start = DataStore.getInstance().remove(key);
        if (start instanceof Long) {
            trackDuration(key, (Long) start);
        }
    }

    public static void trackFunction(String function) {
        Logger.info(TAG, "function " + function);
        if (DataStore.getInstance().remove(FIRST_USE_FLAG) != null) {
            onEventWithValue(FIRST_USE_FLAG, "function", function);
        }
    }

    public static void setUserProperty(String name, Object value) {
        Logger.info(TAG, "property " + name + "=" + value);
    }

    /**
     * leave is the user's answer to the leave-this-page dialog of page.
     */
    public static void trackBackConfirm(boolean leave, String page) {
        Logger.info(TAG, "back dialog " + page + " leave=" + leave);
    }

    public static void trackHelpClick(String page) {
        Logger.info(TAG, "help " + page);
    }

    public static void onPageStart(String page) {
        PAGE_STARTS.put(page, SystemClock.elapsedRealtime());
        Logger.info(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Long start = PAGE_STARTS.remove(page);
        Logger.info(TAG, "page end " + page
                + (start == null ? "" : " stay=" + (SystemClock.elapsedRealtime() - start) + "ms"));
    }

    public static void onPageResume(Activity activity) {
        onPageStart(activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        onPageEnd(activity.getClass().getSimpleName());
    }

    /**
     * Records are written at once, so there is nothing held back to send.
     */
    public static void flush() {
        Logger.debug(TAG, "flush");
    }
}

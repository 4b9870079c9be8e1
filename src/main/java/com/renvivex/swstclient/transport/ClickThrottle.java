/*
 * Rate-limits taps across the whole app: a shared timestamp holds the last allowed click, and any
 * call less than 500 ms after it is refused without moving the timestamp.
 */
package com.renvivex.swstclient.transport;

import android.os.SystemClock;

public class ClickThrottle {

    private static final int THROTTLE_INTERVAL = 500;
    private static long lastClickTime;

    public static boolean isClickAllowed() {
        boolean allowClick;
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - lastClickTime < THROTTLE_INTERVAL) {
            allowClick = false;
        } else {
            allowClick = true;
            lastClickTime = elapsedRealtime;
        }
        return allowClick;
    }
}

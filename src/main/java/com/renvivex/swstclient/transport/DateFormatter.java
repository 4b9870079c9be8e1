package com.renvivex.swstclient.transport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media durations and photo dates as shown in the lists.
 */
public final class DateFormatter {
    /** hh:mm:ss, for the player. */
    private static final String TIME_LONG_TYPE = "time_long_type";

    private DateFormatter() {
    }

    /**
     * millis is a duration; "time_long_type" gives 01:02:03, any other type 62:03.
     */
    public static String formatTime(long millis, String type) {
        long seconds = millis / 1000;
        if (TIME_LONG_TYPE.equals(type)) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The day of a time in milliseconds, as yyyy-MM-dd.
     */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }
}

package com.renvivex.swstclient.model;

import java.util.Calendar;

/**
 * One photo file on the phone, as the album screens list it and the local file server offers it.
 */
public class PhotoItem {
    private String path;
    private String name;
    private String size;
    private long lastModified;
    private String displayDate;
    private boolean groupEnd;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    /** The local midnight of the day the photo was taken, so photos group by day. */
    public long getDayKey() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(lastModified);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Marks the last photo of its day. */
    public void setGroupEnd(boolean groupEnd) {
        this.groupEnd = groupEnd;
    }
}

package com.renvivex.swstclient.model;

/**
 * One cell of the function grid: its key, title, icon and the screen it opens. A blank cell, which
 * only fills out the last row, has no key and no screen.
 */
public class FunctionItem {
    private final String key;
    private final String title;
    private final int iconResId;
    private final Class<?> activityClass;

    public FunctionItem(String key, String title, int iconResId, Class<?> activityClass) {
        this.key = key;
        this.title = title;
        this.iconResId = iconResId;
        this.activityClass = activityClass;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }
}

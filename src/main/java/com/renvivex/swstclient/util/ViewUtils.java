/*
 * One helper that sets a view's height in pixels.
 */
package com.renvivex.swstclient.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizing of views laid out by code.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setViewHeight(View view, int height) {
        // The view must already have layout params; setting them back makes it lay out again.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}

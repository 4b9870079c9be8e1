package com.renvivex.swstclient.transport;

import android.content.res.Configuration;

import com.renvivex.swstclient.BuildConfig;
import com.renvivex.swstclient.application.MyApplication;

/**
 * Facts about this phone and this build that change what the screens offer.
 */
public final class DeviceUtils {
    private static final String NORMAL_FLAVOR = "normal";

    private DeviceUtils() {
    }

    public static boolean isTablet() {
        int size = MyApplication.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only the normal build links to the public guide; customised builds hide it.
     */
    public static boolean isGuideHidden() {
        return !NORMAL_FLAVOR.equals(BuildConfig.FLAVOR_TYPE);
    }

    /**
     * Customised builds name the device themselves, so they do not ask the user.
     */
    public static boolean isDeviceNameDialogDisabled() {
        return !NORMAL_FLAVOR.equals(BuildConfig.FLAVOR_TYPE);
    }
}

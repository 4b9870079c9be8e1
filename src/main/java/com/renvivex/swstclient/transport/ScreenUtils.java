package com.renvivex.swstclient.transport;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.application.MyApplication;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The phone's screen, keyboard and Wi-Fi state. Wi-Fi details are read once and kept until
 * updateWifiInfo or release, since the connect screen and the servers ask for them often.
 */
public final class ScreenUtils {
    private static final String TAG = "ScreenUtils";
    private static final String UNKNOWN_SSID = "unknown ssid";
    /** A keyboard takes more than this share of the window height. */
    private static final float KEYBOARD_MIN_RATIO = 0.15f;

    private static volatile WifiInfo wifiInfo;

    private ScreenUtils() {
    }

    private static Context app() {
        return MyApplication.getInstance();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void updateWifiInfo() {
        WifiManager manager = (WifiManager) app().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = manager.getConnectionInfo();
    }

    /**
     * A screen that hands out the phone's address reads fresh Wi-Fi details when it opens.
     */
    public static void init(Activity activity) {
        updateWifiInfo();
    }

    /**
     * Drops the kept Wi-Fi details; the next reader fetches them again.
     */
    public static void release() {
        wifiInfo = null;
    }

    private static WifiInfo wifi() {
        if (wifiInfo == null) {
            updateWifiInfo();
        }
        return wifiInfo;
    }

    /**
     * The network name without quotes; "unknown ssid" when the system does not tell it.
     */
    public static String getSsid() {
        WifiInfo info = wifi();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return UNKNOWN_SSID;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * "5G" or "2.4G" from the current frequency.
     */
    public static String getChannelBand() {
        WifiInfo info = wifi();
        return info != null && info.getFrequency() > 4900 ? "5G" : "2.4G";
    }

    /**
     * The Wi-Fi address as WifiInfo gives it (lowest byte first); 0 when there is none.
     */
    public static int getIpAddress() {
        WifiInfo info = wifi();
        return info == null ? 0 : info.getIpAddress();
    }

    /**
     * Full size of the display in its current orientation, system bars included.
     */
    private static DisplayMetrics realMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth() {
        return realMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return realMetrics().heightPixels;
    }

    /**
     * Surface.ROTATION_0 .. ROTATION_270.
     */
    public static int getRotation() {
        WindowManager manager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getRotation();
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation() {
        return app().getResources().getConfiguration().orientation;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Content cannot go to the display while the phone is off or locked.
     */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !isScreenOn(context) || keyguard.isKeyguardLocked();
    }

    /**
     * Whether the front activity of this app's task is className.
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "no package info", e);
            return "";
        }
    }

    /**
     * A keyboard is up when the visible part of view's window is clearly shorter than the window.
     */
    public static boolean isSoftInputShown(View view) {
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int height = view.getRootView().getHeight();
        return height - visible.bottom > height * KEYBOARD_MIN_RATIO;
    }

    /**
     * Opens the keyboard for whatever view has focus.
     */
    public static void showSoftInput() {
        InputMethodManager manager = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftInput(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Mirroring draws a floating window: 0 when the app may do so, 1 when it needs the permission.
     */
    public static int checkVivoFloatPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context) ? 0 : 1;
    }

    /**
     * vivo keeps the floating-window switch on the app's own settings page; elsewhere the overlay
     * permission page is opened.
     */
    public static void openPermissionSettings(Activity activity, String packageName, boolean vivo) {
        Uri uri = Uri.parse("package:" + packageName);
        String action = vivo || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? Settings.ACTION_APPLICATION_DETAILS_SETTINGS : Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
        activity.startActivity(new Intent(action, uri));
    }

    /**
     * The field declared by type or its nearest superclass that has it.
     */
    public static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}

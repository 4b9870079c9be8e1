/*
 * Wraps the app's private "key_share" preferences file. Every write opens its own editor and
 * commits it synchronously, so the value is on disk when the call returns, and reads of a missing
 * key fall back to 0, an empty string or false.
 */
package com.renvivex.swstclient.transport;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renvivex.swstclient.application.MyApplication;

public class PrefsUtils {

    private PrefsUtils() {
    }

    private static SharedPreferences getPrefs() {
        // Looked up on each call through the application context.
        return MyApplication.getInstance().getSharedPreferences("key_share", Activity.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public static void putString(String key, String value) {
        Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(String key, int value) {
        Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A stored 0 and a missing key read the same, and so do an empty string and false.
     */
    public static int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public static void remove(String key) {
        Editor editor = getEditor();
        editor.remove(key);
        editor.commit();
    }
}

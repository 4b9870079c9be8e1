/*
 * Stores, reads and removes string values in one private SharedPreferences file named by
 * PREFS_NAME. Each method does nothing, or returns null, when given a null Context.
 */
package com.renvivex.library.authlogin;

import android.content.Context;
import android.content.SharedPreferences;

final class AuthPrefs {

    private static final String PREFS_NAME = "renvivex_auth_login";

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            return prefs.getString(key, null);
        }
        return null;
    }

    static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a getString right after this call already sees the new value.
            prefs.edit().putString(key, value).apply();
        }
    }

    static void remove(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}

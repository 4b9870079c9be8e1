/*
 * Persists the login session through AuthPrefs under two keys. One holds the server session id,
 * which AuthQueryTask compares with each app's answer. The other holds the package of the app that
 * issued it, which AuthQueryTask uses to pick the matching app. clear removes both, and
 * AuthManager calls it after a login error, a cancel or a clean logout.
 */
package com.renvivex.library.authlogin;

import android.content.Context;

final class AuthStorage {
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_AUTH_PACKAGE_NAME = "auth_package_name";

    static String getSessionId(Context context) {
        return AuthPrefs.getString(context, KEY_SESSION_ID);
    }

    static void setSessionId(Context context, String value) {
        AuthPrefs.putString(context, KEY_SESSION_ID, value);
    }

    private static void clearSessionId(Context context) {
        AuthPrefs.remove(context, KEY_SESSION_ID);
    }

    static String getAuthPackageName(Context context) {
        return AuthPrefs.getString(context, KEY_AUTH_PACKAGE_NAME);
    }

    static void setAuthPackageName(Context context, String value) {
        AuthPrefs.putString(context, KEY_AUTH_PACKAGE_NAME, value);
    }

    private static void clearAuthPackageName(Context context) {
        AuthPrefs.remove(context, KEY_AUTH_PACKAGE_NAME);
    }

    static void clear(Context context) {
        clearSessionId(context);
        clearAuthPackageName(context);
    }
}

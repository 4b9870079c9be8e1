/*
 * Holds the shared names and codes of the intent exchange between this client and the auth app.
 * These are the actions for init, login and the two state broadcasts, the extra keys, the login
 * result states, and the state values. Members without a modifier are visible only inside this
 * package, while the STATUS codes are public.
 */
package com.renvivex.library.authlogin;

public class AuthConstants {
    static final String UC_APP_ID_KEY = "RENVIVEX_UC_APP_ID";

    /**
     * These are the values of LoginResult.getState that AuthManager.handleLoginResult checks; any
     * other value reports nothing but still drops the pending login callback.
     */
    static final int RESULT_TOKEN = 0x01;
    static final int RESULT_ERROR = 0x02;
    static final int RESULT_CANCELLED = 0x03;

    static final String ACTION_INIT = "com.renvivex.eclass.authlogin.action.INIT";
    static final String ACTION_LOGIN = "com.renvivex.eclass.authlogin.action.LOGIN";
    static final String EXTRA_UC_APP_ID = "clientUcAppId";
    static final String EXTRA_CLIENT_RECEIVER = "clientReceiver";
    static final String EXTRA_CLIENT_PACKAGE = "clientPackageName";
    static final String EXTRA_SERVER_SESSION_ID = "serverSessionId";
    static final String EXTRA_SERVER_PACKAGE = "serverPackageName";
    static final String ACTION_AUTH_STATE_INITIALIZED = "com.renvivex.eclass.authlogin.action.AUTH_STATE_INITIALIZED";
    static final String ACTION_AUTH_STATE_CHANGED = "com.renvivex.eclass.authlogin.action.AUTH_STATE_CHANGED";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_STATE = "state";
    /**
     * These are the values of EXTRA_STATE in a state-changed broadcast; 0 stands for a missing
     * state.
     */
    static final int STATE_LOGIN = 0x01;
    static final int STATE_LOGOUT = 0x02;
    static final String EXTRA_ERROR_CODE = "error_code";

    public static final int STATUS_FAILED = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_INITIALIZING = 1;
    public static final int STATUS_AUTHORIZING = 2;
    public static final int STATUS_AUTHORIZED = 3;
    public static final int STATUS_LOGGED_OUT = 4;
    public static final int STATUS_TIMEOUT = 5;
    public static final int STATUS_CANCELLED = 6;
}

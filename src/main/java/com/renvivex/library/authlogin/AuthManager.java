/*
 * A static entry point for signing in through an installed auth app. init binds the shared
 * UcLoginManager and installs a ResultDispatcher as its result callback. setAuthStateCallback
 * starts an AuthQueryTask, which finds which app holds the stored session. login opens the chosen
 * app's login activity and waits for a LoginResult. A token stores the server session id and
 * package in AuthStorage, while errors, cancels and clean logouts clear them. init must come
 * first, as every path reads its context from serviceClient.
 */
package com.renvivex.library.authlogin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class AuthManager {
    /**
     * This is process-wide state shared with AuthQueryTask, which reads serviceClient and clears
     * authStateCallback after reporting.
     */
    static UcLoginManager serviceClient;
    static LoginCallback loginCallback;
    static AuthStateCallback authStateCallback;
    static SessionListener sessionListener;

    private AuthManager() {
    }

    /**
     * serviceClient is kept. A login result arriving afterwards is neither reported nor stored,
     * since handleLoginResult returns early without a loginCallback.
     */
    public static void clearCallbacks() {
        loginCallback = null;
        authStateCallback = null;
        sessionListener = null;
    }

    public static void init(Context context) {
        serviceClient = UcLoginManager.getInstance(context);
        serviceClient.setResultCallback(new ResultDispatcher());
    }

    public static void setAuthStateCallback(AuthStateCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("AuthStateCallback can not be null");
        }
        // A query starts only when no callback is pending. A second call during a query just swaps
        // the callback, and the new one receives that query's result, because AuthQueryTask reads
        // the field only when it finishes.
        final boolean needTriggerQuery = (authStateCallback == null);
        authStateCallback = callback;
        if (needTriggerQuery) startAuthTask();
    }

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    static void dispatchMessage(AuthMessage message) {
        // Any other message type is ignored here.
        if (message instanceof LoginResult) {
            handleLoginResult((LoginResult) message);
        } else if (message instanceof EmptyResult) {
            clearSession();
        }
    }

    private static void startAuthTask() {
        // The task must be started from the main thread, where AsyncTask runs onPreExecute.
        AuthQueryTask authTask = new AuthQueryTask();
        authTask.execute();
    }

    private static void clearSession() {
        // On a clean logout, the stored session and package are removed before the listener is
        // told.
        AuthStorage.clear(serviceClient.getContext());
        if (sessionListener != null) {
            sessionListener.onSessionCleared();
        }
    }

    static void sendInitIntent(String authPackageName) {
        final Context context = serviceClient.getContext();
        Intent intent = new Intent(AuthConstants.ACTION_INIT);
        intent.setPackage(authPackageName);
        intent.putExtra(AuthConstants.EXTRA_CLIENT_PACKAGE, context.getPackageName());
        intent.putExtra(AuthConstants.EXTRA_CLIENT_RECEIVER, AuthBroadcastReceiver.class.getName());
        // From Android O on, a background app cannot start a plain service, so the foreground
        // variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static List<AuthApplication> queryAuthApps() {
        final Context context = serviceClient.getContext();
        List<AuthApplication> authInfo = new ArrayList<>();
        // The intent names no package, so every installed app exposing a service for ACTION_INIT
        // is listed; with none, the list is empty.
        final Intent serviceQuery = new Intent(AuthConstants.ACTION_INIT);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> queryInfo = packageManager.queryIntentServices(serviceQuery, 0);
        for (final ResolveInfo info : queryInfo) {
            AuthApplication app = new AuthApplication();
            String packageName = info.serviceInfo.packageName;
            Drawable icon = PackageUtils.getAppIcon(context, packageName);
            // The icon from PackageUtils is preferred, with the service's own icon used when it
            // returns null.
            if (icon == null) icon = info.loadIcon(packageManager);
            app.setPackageName(packageName);
            app.setApplicationIcon(icon);
            app.setApplicationName(info.loadLabel(packageManager).toString());
            authInfo.add(app);
        }
        return authInfo;
    }

    private static void sendLoginIntent(String authPackageName) {
        final Context context = serviceClient.getContext();
        final Intent intent = new Intent(AuthConstants.ACTION_LOGIN);
        intent.setPackage(authPackageName);
        intent.putExtra(AuthConstants.EXTRA_UC_APP_ID, serviceClient.getAppId());
        intent.putExtra(AuthConstants.EXTRA_CLIENT_PACKAGE, context.getPackageName());
        intent.putExtra(AuthConstants.EXTRA_CLIENT_RECEIVER, AuthBroadcastReceiver.class.getName());
        // The context may not be an Activity, and starting an activity from such a context needs a
        // new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void login(String authPackageName, LoginCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("LoginCallback can not be null");
        }
        final Context context = serviceClient.getContext();
        // A package that is not installed fails at once with error -1 and leaves any pending
        // loginCallback in place.
        if (!PackageUtils.isPackageInstalled(context, authPackageName)) {
            callback.onLoginError(-1);
            return;
        }
        // Only one login is tracked: a second login before the first answer replaces the callback,
        // and the first one never hears back.
        loginCallback = callback;
        sendLoginIntent(authPackageName);
    }

    private static void handleLoginResult(LoginResult result) {
        // A result with no pending login is dropped, and AuthStorage is left unchanged.
        if (loginCallback == null) {
            return;
        }

        final Context context = serviceClient.getContext();
        switch (result.getState()) {
            case AuthConstants.RESULT_TOKEN:
                String token = result.getToken();
                // The callbacks run before the session id and package are stored, so code inside
                // them still reads the previous values from AuthStorage.
                loginCallback.onLoginSuccess(token);
                if (sessionListener != null) {
                    sessionListener.onSessionCreated(token);
                }
                AuthStorage.setSessionId(context, result.getServerSessionId());
                AuthStorage.setAuthPackageName(context, result.getServerPackageName());
                break;
            case AuthConstants.RESULT_ERROR:
                loginCallback.onLoginError(result.getErrorCode());
                AuthStorage.clear(context);
                break;
            case AuthConstants.RESULT_CANCELLED:
                loginCallback.onLoginCancelled();
                AuthStorage.clear(context);
                break;
            default:
                break;
        }

        // The callback is cleared after every state, including unknown ones, so each login gets at
        // most one answer.
        loginCallback = null;
    }

    /**
     * The methods do nothing by default, so callers override only what they need.
     */
    public static class SessionListener {
        public void onSessionCreated(String token) {
        }

        public void onSessionCleared() {
        }
    }

    public static class LoginCallback {
        public void onLoginSuccess(String token) {
        }

        public void onLoginError(int errorCode) {
        }

        public void onLoginCancelled() {
        }
    }

    /**
     * app is the discovered app whose package equals the stored auth package, or null if none
     * does; rawAuthInfo is a copy of every discovered app with its authorized flag.
     */
    public interface AuthStateCallback {
        void onAuthResult(AuthApplication app, List<AuthApplication> rawAuthInfo);
    }
}

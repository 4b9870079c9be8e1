/*
 * Finds which installed auth app holds this client's session. onPreExecute lists the apps,
 * registers a session callback that compares each app's answer with the stored session id, and
 * sends every app an init intent. doInBackground then waits for answers and returns the app
 * matching the stored auth package. onPostExecute removes the callback and reports to the
 * AuthStateCallback once.
 */
package com.renvivex.library.authlogin;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

final class AuthQueryTask extends AsyncTask<Object, Object, Object> {

    /**
     * The field is volatile so the polling thread sees increments from the session callback. It
     * counts answers rather than distinct apps, so a repeated answer counts twice.
     */
    private volatile int answeredCount;
    private List<AuthApplication> apps;

    @Override
    protected final void onPreExecute() {
        apps = AuthManager.queryAuthApps();
        final String clientSessionId = AuthStorage.getSessionId(AuthManager.serviceClient.getContext());
        // The callback is registered before any init intent is sent, so early answers are not
        // missed.
        AuthManager.serviceClient.setSessionCallback(sessionResult -> handleSessionResponse(clientSessionId, sessionResult));

        for (final AuthApplication app : apps) {
            AuthManager.sendInitIntent(app.getPackageName());
        }
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return findMatchingApp();
    }

    private AuthApplication findMatchingApp() {
        int count = 0;
        // The task sleeps at least once and at most 20 times at 100 ms each, about 2 s, and stops
        // early once every app has answered; with no apps it ends after one sleep.
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        } while (answeredCount < apps.size() && count < 20);

        // The choice rests on the stored package alone, not on the authorized flags. It is null
        // when nothing is stored or that app is no longer listed.
        String authPackageName = AuthStorage.getAuthPackageName(AuthManager.serviceClient.getContext());
        for (final AuthApplication app : apps) {
            if (app.getPackageName().equals(authPackageName)) {
                return app;
            }
        }
        return null;
    }

    private void handleSessionResponse(String clientSessionId, SessionResult sessionResult) {
        String serverSessionId = sessionResult.getServerSessionId();
        String serverPackageName = sessionResult.getServerPackageName();

        // Answers without a package are not counted, so they can leave the poll waiting its full 2
        // s.
        if (TextUtils.isEmpty(serverPackageName)) {
            return;
        }

        for (AuthApplication app : apps) {
            if (app.getPackageName().equals(serverPackageName)) {
                // An app is authorized only when a non-empty stored session id equals the
                // server's.
                boolean authorized = !TextUtils.isEmpty(clientSessionId)
                        && clientSessionId.equals(serverSessionId);
                app.setAuthorized(authorized);
                answeredCount++;
            }
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        AuthApplication authApp = (AuthApplication) o;
        // The callback is removed before reporting, so late answers no longer change apps.
        AuthManager.serviceClient.setSessionCallback(null);
        if (AuthManager.authStateCallback != null) {
            // The callback receives a copy of the list and is then cleared, so the next
            // setAuthStateCallback starts a fresh query.
            AuthManager.authStateCallback.onAuthResult(authApp, new ArrayList<>(apps));
            AuthManager.authStateCallback = null;
        }
    }
}

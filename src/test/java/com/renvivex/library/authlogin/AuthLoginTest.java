/*
 * Runs quick login from the splash screen to the main screen against a local account server, with
 * the test acting as the sign-in app. installProvider registers a service for the INIT action.
 * After each screen starts, answerInit checks the INIT request and broadcasts the initialized
 * reply to the receiver named in that request. It then drains the main looper and the paused
 * background executor. The test taps the sign-in logo and answers with a login broadcast carrying
 * a token issued by the server. It then checks that the account is stored and that a fresh splash
 * screen goes straight to the main screen.
 */
package com.renvivex.library.authlogin;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.SplashScreenActivity;
import com.renvivex.swstclient.http.SignedInAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.accountserver.AccountServer;

/**
 * Quick login through a sign-in app installed on the phone. The test plays that app: it is
 * installed with the INIT service, answers each INIT with its session and reports the user's
 * sign-in with a token of the account service.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthLoginTest {
    private static final String PROVIDER = "test.signin.provider";
    private static final String SESSION = "provider-session-1";
    private static final String PHONE = "13800004444";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Runs the app's wait for the sign-in apps' answers when the test has given them. */
    private final PausedExecutorService waits = new PausedExecutorService();
    private AccountServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installedSignInAppSignsIn() throws Exception {
        // AsyncTask work goes to the paused executor, so it runs only when answerInit calls
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(waits);
        // Port 0 lets the server pick a free port, read back through getPort.
        server = new AccountServer(0);
        server.start();
        // Points the app's API client at this server, so the token is checked locally.
        SignedInAccount.pointApiClientAt("http://127.0.0.1:" + server.getPort() + "/");
        server.addAccount(PHONE, PHONE, "unused", "Ann");
        installProvider();

        // With no one signed in yet, the splash screen must start LoginActivity.
        LoginActivity login = open(build(SplashScreenActivity.class, null), LoginActivity.class);
        answerInit();
        View auth = login.findViewById(R.id.lt_auth);
        // The auth row becomes visible only after the INIT answer has been processed.
        await(() -> auth.getVisibility() == View.VISIBLE);

        login.findViewById(R.id.iv_auth_logo).performClick();
        // The logo tap starts the provider's login screen; its intent names the provider package
        // and carries this app's UC app id.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthConstants.ACTION_LOGIN, ask.getAction());
        assertEquals(PROVIDER, ask.getPackage());
        assertEquals(app.getString(R.string.uc_app_id), ask.getStringExtra(AuthConstants.EXTRA_UC_APP_ID));
        // The login result goes to the same receiver the app named in its login request.
        Intent signedIn = reply(ask, AuthConstants.ACTION_AUTH_STATE_CHANGED);
        signedIn.putExtra(AuthConstants.EXTRA_STATE, AuthConstants.STATE_LOGIN);
        // A real token from the account server lets the app load the account, whose name is
        // checked below.
        signedIn.putExtra(AuthConstants.EXTRA_TOKEN, server.signIn(PHONE));
        signedIn.putExtra(AuthConstants.EXTRA_ERROR_CODE, 0);
        app.sendBroadcast(signedIn);
        // LoginActivity finishes once sign-in is done, so waiting on isFinishing waits for the
        // whole login.
        await(login::isFinishing);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(PHONE, AccountManager.getInstance().getUserName());

        // The main screen asks the sign-in app whether the session still stands; it does.
        MainActivity main = open(login, MainActivity.class);
        answerInit();
        // After the second INIT answer, AuthManager holds no pending state callback.
        assertNull(AuthManager.authStateCallback);
        // The main screen stays open because the provider reported a session.
        assertFalse(main.isFinishing());

        // Built with no intent, like a fresh launch; with the account stored, it starts
        // MainActivity directly.
        Activity nextLaunch = build(SplashScreenActivity.class, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(nextLaunch).getNextStartedActivity().getComponent().getClassName());
    }

    private void installProvider() {
        PackageInfo info = new PackageInfo();
        info.packageName = PROVIDER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PROVIDER;
        // The package gets a service with an INIT intent filter, so a query for services handling
        // INIT finds this provider.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(PROVIDER, PROVIDER + ".InitService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(AuthConstants.ACTION_INIT));
    }

    /** The provider answers the app's INIT with its current session. */
    private void answerInit() {
        // INIT is started as a service, so it is read from the started services, not the
        // activities.
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(AuthConstants.ACTION_INIT, init.getAction());
        assertEquals(PROVIDER, init.getPackage());
        app.sendBroadcast(reply(init, AuthConstants.ACTION_AUTH_STATE_INITIALIZED));
        // The first idle delivers the broadcast. runAll runs the app's waiting task. The second
        // idle delivers whatever that task posted back to the main thread.
        ConnectedApp.idle();
        waits.runAll();
        ConnectedApp.idle();
    }

    /** A broadcast to the receiver the app named in its request. */
    private static Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        // The reply is an explicit broadcast to the package and receiver class the app put in its
        // request.
        reply.setClassName(request.getStringExtra(AuthConstants.EXTRA_CLIENT_PACKAGE),
                request.getStringExtra(AuthConstants.EXTRA_CLIENT_RECEIVER));
        reply.putExtra(AuthConstants.EXTRA_SERVER_SESSION_ID, SESSION);
        reply.putExtra(AuthConstants.EXTRA_SERVER_PACKAGE, PROVIDER);
        return reply;
    }

    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, and idle runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ConnectedApp.idle();
        return activity;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Checks which screen was started next, then builds it with that same intent so its extras
        // reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return build(screen, next);
    }
}

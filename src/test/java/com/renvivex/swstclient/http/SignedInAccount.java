package com.renvivex.swstclient.http;

import android.app.Activity;

import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.SplashScreenActivity;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.LoginHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.accountserver.AccountServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An account on an account server stand-in started in-process, with the app's ApiClient pointed at
 * it and the login stored the way a password login stores it.
 */
public class SignedInAccount {
    public final AccountServer server;
    public final String phone;
    public final String token;
    private MainActivity main;

    public SignedInAccount(String phone, String nickName) throws Exception {
        server = new AccountServer(0);
        server.start();
        pointApiClientAt("http://127.0.0.1:" + server.getPort() + "/");
        ApiClient client = ApiClient.getInstance();
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        client.sendSmsCode(phone, null, null, reply(answers));
        answers.poll(10, TimeUnit.SECONDS);
        client.register(phone, "pwd", server.smsCodeFor(phone), reply(answers));
        JSONObject data = new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONObject("data");
        this.phone = phone;
        token = data.getString("token");
        LoginHelper.saveLoginInfo(token, phone, nickName, 0, data.getJSONObject("user").getString("uid"), false);
        UserSession.getInstance().update(new UserInfoChangedEvent());
    }

    /** The app launched from its launcher screen with this login: the main screen. */
    public MainActivity launch() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        return main;
    }

    /** Closes the main screen it launched, whose bus listeners would outlive the test, and the server. */
    public void close() {
        if (main != null && !main.isFinishing()) {
            main.finish();
            ShadowLooper.idleMainLooper();
        }
        server.stop();
    }

    public static void pointApiClientAt(String baseUrl) throws ReflectiveOperationException {
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new ApiClient(baseUrl));
    }

    /** Runs the main looper until the condition holds (the bus and the HTTP pool work meanwhile). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static ResultCallback reply(final BlockingQueue<String> answers) {
        return new ResultCallback() {
            @Override
            public void onResult(String result) {
                answers.add(result);
            }

            @Override
            public void onFailure() {
                answers.add("{}");
            }
        };
    }
}

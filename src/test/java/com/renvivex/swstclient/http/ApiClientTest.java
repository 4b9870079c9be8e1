package com.renvivex.swstclient.http;

import static org.junit.Assert.assertEquals;

import com.renvivex.swstclient.model.user.http.SimpleResponseInfo;
import com.renvivex.swstclient.model.user.http.login.LoginResponseInfo;
import com.renvivex.swstclient.transport.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String PHONE = "13800001234";
    private static final String PASSWORD = "encoded-pwd";
    private static final String FINISHED = "finished";

    private AccountServer server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        server.start();
        client = new ApiClient("http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        registerAccount();

        LoginResponseInfo info = JsonUtils.fromJson(login(PHONE, PASSWORD), LoginResponseInfo.class);
        assertEquals(0, info.getStatusCode());
        assertEquals(PHONE, info.getData().getUser().getPhone());
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
        registerAccount();

        assertEquals(10409, status(login(PHONE, "other")));
        assertEquals(10410, status(login("13900000000", PASSWORD)));
    }

    @Test
    public void unreachableServerEndsInOnFinished() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Reply reply = new Reply();
        new ApiClient("http://127.0.0.1:" + closedPort + "/").login(PHONE, "pwd", null, null, reply);
        assertEquals(FINISHED, reply.take());
    }

    /** Registers PHONE with the SMS code the stand-in sent it. */
    private void registerAccount() throws InterruptedException {
        Reply sms = new Reply();
        client.sendSmsCode(PHONE, null, null, sms);
        assertEquals(0, status(sms.body()));
        Reply register = new Reply();
        client.register(PHONE, PASSWORD, server.smsCodeFor(PHONE), register);
        assertEquals(0, status(register.body()));
    }

    private static int status(String body) {
        return JsonUtils.fromJson(body, SimpleResponseInfo.class).getStatusCode();
    }

    private String login(String name, String password) throws InterruptedException {
        Reply reply = new Reply();
        client.login(name, password, null, null, reply);
        return reply.body();
    }

    /** Waits on the test thread for whichever of the two callbacks the pool thread runs. */
    private static class Reply implements ResultCallback {
        private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);

        @Override
        public void onResult(String result) {
            answers.add(result);
        }

        @Override
        public void onFinished() {
            answers.add(FINISHED);
        }

        String take() throws InterruptedException {
            String answer = answers.poll(20, TimeUnit.SECONDS);
            if (answer == null) {
                throw new AssertionError("no callback");
            }
            return answer;
        }

        String body() throws InterruptedException {
            String answer = take();
            if (FINISHED.equals(answer)) {
                throw new AssertionError("request failed");
            }
            return answer;
        }
    }
}

/*
 * Sends requests to the account server off the caller's thread: each public call builds a path, an
 * optional token and a body, then queues exchange on a fixed pool of three threads. post turns
 * name/value pairs into a UTF-8 form body through form, which drops null values. exchange opens
 * one HttpURLConnection, writes the body, reads the whole response as UTF-8 text, and calls
 * exactly one of onResult or onFailure on the pool thread. uploadCrashLog first zips a folder on
 * that pool thread, then calls exchange directly.
 */
package com.renvivex.swstclient.http;

import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's client for the account server, whose base URL is the api_base_url setting. Each call
 * sends one request on a small pool; the session token travels in the x-auth-token header.
 * A 2xx answer goes to onResult with its body; anything else ends in onFailure, which every
 * caller reports as a network failure.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final String TOKEN_HEADER = "x-auth-token";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Applied separately to connecting and to each read, so a slow request can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Created lazily under the class lock on the first getInstance call.
     */
    private static ApiClient instance;

    /**
     * With three threads, requests can finish out of order, and callbacks run on these pool
     * threads rather than the main thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final String baseUrl;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            // The base URL is read from resources once, on first use, and kept for the life of the
            // process.
            instance = new ApiClient(MyApplication.getInstance().getString(R.string.api_base_url));
        }
        return instance;
    }

    /**
     * Package-private, so code in the same package can build a client with another base URL.
     */
    ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Whether an account (phone, account id or student code) is registered. */
    public void verifyUsername(String username, ResultCallback callback) {
        // Sends the body "username=<encoded value>" with no token.
        post("user/exist", null, callback, "username", username);
    }

    /** Asks for an SMS code to the phone; the picture captcha is sent when one was shown. */
    public void sendSmsCode(String phone, String captchaKey, String captcha, ResultCallback callback) {
        // When no captcha was shown, null key and captcha are omitted from the form, leaving only
        // phone.
        post("sms/send", null, callback, "phone", phone, "key", captchaKey, "captcha", captcha);
    }

    public void register(String phone, String password, String code, ResultCallback callback) {
        post("user/register", null, callback, "phone", phone, "password", password, "code", code);
    }

    public void updateNickname(String token, String nickName, ResultCallback callback) {
        // Token-bearing calls send the token as a header, not as a form field.
        post("user/nickname", token, callback, "nickName", nickName);
    }

    /** The last two values are the picture captcha's key and typed text, or null when none was shown. */
    public void login(String username, String password, String captchaKey, String captcha,
                      ResultCallback callback) {
        post("user/login", null, callback, "username", username, "password", password,
                "key", captchaKey, "captcha", captcha);
    }

    public void logout(String token, ResultCallback callback) {
        // With no parameters, form returns "", so this still sends a POST with an empty form body.
        post("user/logout", token, callback);
    }

    public void bindPhone(String uid, String phone, String code, ResultCallback callback) {
        post("user/bind-phone", null, callback, "uid", uid, "phone", phone, "code", code);
    }

    public void resetPassword(String account, String password, String code, ResultCallback callback) {
        // The account is sent under the form name "phone", whatever kind of account it is.
        post("user/reset-password", null, callback, "phone", account, "password", password, "code", code);
    }

    public void fetchCaptchaImage(ResultCallback callback) {
        // A GET with no body and no token; the answer goes to onResult as UTF-8 text like every
        // other answer.
        send("GET", "captcha", null, null, null, callback);
    }

    public void submitFeedback(String content, String token, ResultCallback callback) {
        post("feedback", token, callback, "content", content);
    }

    /** Reads the user that a sign-in app's SSO token belongs to. */
    public void getUserInfo(String ssoToken, ResultCallback callback) {
        // The SSO token goes in the same x-auth-token header as the session token.
        send("GET", "user/info", ssoToken, null, null, callback);
    }

    /** Sends the files under the crash log folder as one zip. */
    public void uploadCrashLog(final File logDir, String type, String name, final ResultCallback callback) {
        // type and name go in the query string because the body carries the zip; null values are
        // left out, so type "crash" with a null name gives "crash/upload?type=crash".
        final String path = "crash/upload?" + form("type", type, "name", name);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] zip;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The try-with-resources closes the ZipOutputStream before toByteArray, which
                    // writes the archive's trailing directory; without that, the bytes would not
                    // form a complete zip.
                    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                        addToZip(out, logDir, "");
                    }
                    zip = bytes.toByteArray();
                } catch (IOException e) {
                    Logger.warn(TAG, "cannot zip " + logDir + ": " + e);
                    callback.onFailure();
                    return;
                }
                // Already on a pool thread, so exchange is called directly instead of queuing
                // another task through send.
                exchange("POST", path, null, "application/zip", zip, callback);
            }
        });
    }

    /**
     * Walks the folder depth-first, and prefix carries the relative path, so logDir/sub/x.log
     * becomes the entry "sub/x.log".
     */
    private void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable folder; then nothing is added, and an
        // empty zip is still uploaded.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            out.closeEntry();
        }
    }

    private void post(String path, String token, ResultCallback callback, String... params) {
        send("POST", path, token, FORM, form(params).getBytes(StandardCharsets.UTF_8), callback);
    }

    private void send(final String method, final String path, final String token, final String type,
                      final byte[] body, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                exchange(method, path, token, type, body, callback);
            }
        });
    }

    private void exchange(String method, String path, String token, String type, byte[] body,
                          ResultCallback callback) {
        String result;
        HttpURLConnection connection = null;
        try {
            // The paths have no leading slash, so the joined URL depends on baseUrl ending with
            // its own separator.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty(TOKEN_HEADER, token);
            }
            // Only requests with a body set doOutput and Content-Type; GET calls pass null for
            // both.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps the whole 2xx range: 204 gives 2 and succeeds, while 302 or
            // 401 throws into the failure path.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, bytes);
            }
            // The whole response is buffered and decoded as UTF-8 before the callback sees it.
            result = bytes.toString("UTF-8");
        } catch (IOException e) {
            Logger.warn(TAG, method + " " + path + " failed: " + e);
            // The finally block still disconnects before this return.
            callback.onFailure();
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // onResult runs only after the finally block has disconnected, and it is not inside the
        // try, so onFailure can never follow onResult for the same call.
        callback.onResult(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Name/value pairs as a form body; pairs with a null value are left out. */
    private static String form(String... params) {
        StringBuilder form = new StringBuilder();
        try {
            // The loop reads pairs; a trailing name without a value is ignored, so ("a", "1", "b")
            // gives "a=1".
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                // Only values are URL-encoded, and names are taken as they stand; a value "a b&c"
                // becomes "a+b%26c".
                form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }
}

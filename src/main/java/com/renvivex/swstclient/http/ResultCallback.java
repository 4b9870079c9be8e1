package com.renvivex.swstclient.http;

/**
 * The answer to one ApiClient call; exactly one of the two methods runs, on a pool thread.
 */
public interface ResultCallback {

    /** The server answered with a 2xx status; the body is the response JSON. */
    void onResult(String result);

    /** The request failed: no connection, a timeout or a non-2xx status. */
    void onFailure();
}

package com.renvivex.swstclient.model.user.http;

/**
 * The envelope every account server answer shares; statusCode 0 means success, any other value
 * is an error code that LoginHelper.showErrorByCode turns into a message.
 */
public class HttpBaseInfo {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}

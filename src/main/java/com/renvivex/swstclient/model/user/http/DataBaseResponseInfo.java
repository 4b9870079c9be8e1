package com.renvivex.swstclient.model.user.http;

/**
 * The data part shared by the login and register answers: the session token they issue.
 */
public class DataBaseResponseInfo {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

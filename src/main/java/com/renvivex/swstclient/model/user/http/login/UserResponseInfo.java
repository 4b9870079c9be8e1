/*
 * User response whose data field holds the user info directly, not nested inside a separate data
 * object as in the login response.
 */
package com.renvivex.swstclient.model.user.http.login;

import com.renvivex.swstclient.model.user.http.HttpBaseInfo;

/**
 * Http响应信息
 *
 */
public class UserResponseInfo extends HttpBaseInfo{

    private LoginUserInfo data;


    public LoginUserInfo getData() {
        return data;
    }

    public void setData(LoginUserInfo data) {
        this.data = data;
    }
}

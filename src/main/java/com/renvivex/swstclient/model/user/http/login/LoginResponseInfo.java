/*
 * Login response: the base HTTP fields plus a data object that in turn holds the user info, read
 * and written through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.login;

import com.renvivex.swstclient.model.user.http.HttpBaseInfo;

/**
 * Http响应信息
 *
 */
public class LoginResponseInfo extends HttpBaseInfo{


    private LoginDataInfo data;


    public LoginDataInfo getData() {
        return data;
    }

    public void setData(LoginDataInfo data) {
        this.data = data;
    }


}

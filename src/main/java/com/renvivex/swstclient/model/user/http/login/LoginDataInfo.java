/*
 * Data part of a login response, carrying the user info alongside the inherited base data fields
 * through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.login;

import com.renvivex.swstclient.model.user.http.DataBaseResponseInfo;

public class LoginDataInfo extends DataBaseResponseInfo {


    private LoginUserInfo user;

    // Getters and Setters

    public LoginUserInfo getUser() {
        return user;
    }

    public void setUser(LoginUserInfo user) {
        this.user = user;
    }


}

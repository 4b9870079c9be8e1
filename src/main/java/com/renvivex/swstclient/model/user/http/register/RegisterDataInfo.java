/*
 * Data part of a register response, carrying the registered user's info alongside the inherited
 * base data fields through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.register;

import com.renvivex.swstclient.model.user.http.DataBaseResponseInfo;

public class RegisterDataInfo extends DataBaseResponseInfo {


    private RegisterUserInfo user;

    // Getters and Setters

    public RegisterUserInfo getUser() {
        return user;
    }

    public void setUser(RegisterUserInfo user) {
        this.user = user;
    }


}

/*
 * Register response: the base HTTP fields plus a data object that in turn holds the user info,
 * read and written through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.register;

import com.renvivex.swstclient.model.user.http.HttpBaseInfo;

/**
 * Http响应信息
 *
 */
public class RegisterResponseInfo extends HttpBaseInfo{

    private RegisterDataInfo data;


    public RegisterDataInfo getData() {
        return data;
    }

    public void setData(RegisterDataInfo data) {
        this.data = data;
    }
}

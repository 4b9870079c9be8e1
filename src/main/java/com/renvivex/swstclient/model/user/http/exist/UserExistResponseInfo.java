/*
 * Response for a user-existence check: the base response fields plus one data object, read and
 * written through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.exist;

import com.renvivex.swstclient.model.user.http.HttpBaseInfo;

public class UserExistResponseInfo extends HttpBaseInfo{


    private UserExistDataInfo data;


    public UserExistDataInfo getData() {
        return data;
    }

    public void setData(UserExistDataInfo data) {
        this.data = data;
    }


}

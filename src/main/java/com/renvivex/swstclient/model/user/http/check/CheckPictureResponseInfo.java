/*
 * Response for a picture check: the base response fields plus one data object, read and written
 * through a getter and setter.
 */
package com.renvivex.swstclient.model.user.http.check;

import com.renvivex.swstclient.model.user.http.HttpBaseInfo;

public class CheckPictureResponseInfo extends HttpBaseInfo{


    private CheckPictureDataInfo data;


    public CheckPictureDataInfo getData() {
        return data;
    }

    public void setData(CheckPictureDataInfo data) {
        this.data = data;
    }


}

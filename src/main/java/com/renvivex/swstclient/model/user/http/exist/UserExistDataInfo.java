package com.renvivex.swstclient.model.user.http.exist;

/**
 * Whether the account asked about is registered.
 */
public class UserExistDataInfo {

    private boolean exist;

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}

package com.renvivex.swstclient.model.user.info;

/**
 * The editable part of the signed-in user's profile.
 */
public interface UserInfo {
    void setNickName(String nickName);
}

package com.renvivex.swstclient.profile;

/**
 * What a screen reads of the signed-in user.
 */
public interface UserProfile {
    void update(Object newUserInfo);

    String getNickName();

    String getUsername();

    String getIdentity();

    String getAvatarUrl();

    String getToken();

    String getUid();

    int getRoleId();

    boolean isStudent();
}

package com.renvivex.swstclient.session;

import android.text.TextUtils;

import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.transport.PrefsUtils;

/**
 * The signed-in user of this process. Its profile is read from the stored login info, and read
 * again when that info changes.
 */
public class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    private com.renvivex.swstclient.model.user.session.UserSession profile =
            new com.renvivex.swstclient.model.user.session.UserSession();

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public void update(Object event) {
        if (event instanceof UserInfoChangedEvent) {
            profile = new com.renvivex.swstclient.model.user.session.UserSession();
        }
    }

    /**
     * Whether the user signed in through the sign-in app, whose session (and its end) the main
     * screen follows. A password login stays signed in on its own.
     */
    public boolean isLoggedIn() {
        return PrefsUtils.getBoolean("key_is_quick_login");
    }

    /** Null when no token is stored. */
    public String getToken() {
        String token = profile.getToken();
        return TextUtils.isEmpty(token) ? null : token;
    }

    public com.renvivex.swstclient.model.user.session.UserSession getUser() {
        return profile;
    }

    public String getUserId() {
        return profile.getUid();
    }

    /** The login name of a phone account is its phone number. */
    public String getPhone() {
        return profile.isStudent() ? null : profile.getUsername();
    }

    public int getRole() {
        return profile.getRoleId();
    }

    public boolean isStudent() {
        return profile.isStudent();
    }
}

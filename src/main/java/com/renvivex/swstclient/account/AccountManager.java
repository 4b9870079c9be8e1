package com.renvivex.swstclient.account;

import com.renvivex.swstclient.model.user.state.LoggedInState;
import com.renvivex.swstclient.profile.UserProfile;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.PrefsUtils;

/**
 * The account as the launch and settings screens see it; the data is the session's.
 */
public class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    private LoggedInState state;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** A login is stored, by password or through the sign-in app. */
    public boolean isLoggedIn() {
        return PrefsUtils.getBoolean("key_is_login");
    }

    public void setState(LoggedInState state) {
        this.state = state;
    }

    public boolean isStudentAccount() {
        return UserSession.getInstance().isStudent();
    }

    public String getNickName() {
        return getCurrentUser().getNickName();
    }

    public String getUserName() {
        return getCurrentUser().getUsername();
    }

    public UserProfile getCurrentUser() {
        return UserSession.getInstance().getUser();
    }
}

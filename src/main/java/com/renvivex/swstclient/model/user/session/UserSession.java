/*
 * Holds the current user's session. The constructor loads nickname, username, token, role, uid and
 * student flag from preferences, then derives a display identity from the role id. update copies
 * fields from another session, and setRoleId keeps the identity in step with the role. Setters
 * change only the in-memory values, and nothing here writes back to preferences.
 */
package com.renvivex.swstclient.model.user.session;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.model.user.info.UserInfo;
import com.renvivex.swstclient.profile.UserProfile;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.PrefsUtils;

public class UserSession implements UserProfile, UserInfo {

    private String nickName;
    private String username;
    private String identity;
    private String token;
    private String uid;
    private boolean isStudent;
    private int roleId;

    public UserSession() {
        // The stored nickname is the preference value passed through IpUtils.limitLength with a
        // limit of 16.
        nickName = IpUtils.limitLength(PrefsUtils.getString("nickName"), 16);
        username = PrefsUtils.getString("username");
        token = PrefsUtils.getString("token");
        roleId = PrefsUtils.getInt("roleId");
        // roleId must be loaded before this line, because the identity name is derived from it.
        identity = resolveIdentityName();
        uid = PrefsUtils.getString("uid");
        isStudent = PrefsUtils.getBoolean("isStudent");
    }

    @Override
    public void update(Object newUserInfo) {
        // Arguments of any other type are ignored. The isStudent flag is not copied, and identity
        // is taken as given rather than re-derived from the new role id.
        if (newUserInfo instanceof UserSession) {
            UserSession userSession = (UserSession) newUserInfo;
            setNickName(userSession.getNickName());
            setIdentity(userSession.getIdentity());
            setUsername(userSession.getUsername());
            setToken(userSession.getToken());
            roleId = userSession.getRoleId();
            uid = userSession.getUid();
        }
    }

    @Override
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Unlike the plain setters, this also re-derives the identity name so that it matches the new
     * role.
     */
    public void setRoleId(int roleId) {
        this.roleId = roleId;
        this.identity = resolveIdentityName();
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public String getAvatarUrl() {
        return null;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public int getRoleId() {
        return roleId;
    }

    @Override
    public boolean isStudent() {
        return isStudent;
    }

    // role 2 is a student, role 1 a teacher
    private String resolveIdentityName() {
        // Any role id other than 1 or 2, such as 0, yields an empty identity string.
        return roleId == 2 ? MyApplication.getInstance().getString(R.string.ac_identity_student) :
                roleId == 1 ? MyApplication.getInstance().getString(R.string.ac_identity_teacher) : "";
    }
}

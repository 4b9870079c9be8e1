/*
 * Each field has a plain getter and setter. No value is checked or derived here, so the caller
 * picks the identifying field according to studentCode.
 */
package com.renvivex.swstclient.model.user.http.login;

/**
 * The signed-in user as the account server reports it; a student-code account is known by its
 * username, any other by its phone.
 */
public class LoginUserInfo {

    private String phone;
    private String username;
    private String nickName;
    /**
     * Like every field, this keeps its Java default when the answer omits it: 0 for the ints,
     * false for the flag and null for the strings.
     */
    private int roleId;
    private String uid;
    /**
     * Chooses whether username or phone identifies the account.
     */
    private boolean studentCode;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isStudentCode() {
        return studentCode;
    }

    public void setStudentCode(boolean studentCode) {
        this.studentCode = studentCode;
    }
}

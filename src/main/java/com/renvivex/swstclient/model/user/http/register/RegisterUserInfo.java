package com.renvivex.swstclient.model.user.http.register;

/**
 * The user part of a register answer; the app reads none of its fields.
 */
public class RegisterUserInfo {
}

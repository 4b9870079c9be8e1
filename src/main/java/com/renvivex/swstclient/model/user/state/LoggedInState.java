package com.renvivex.swstclient.model.user.state;

/**
 * The account state of a launch that starts with a stored login.
 */
public class LoggedInState {
}

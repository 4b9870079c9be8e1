package com.renvivex.swstclient.model.user.event;

/**
 * Tells the session that the stored login info changed and is to be read again.
 */
public class UserInfoChangedEvent {
}

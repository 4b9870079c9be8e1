package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/** Asks the display to show the phone's screen or camera (6/2, 7/2). */
public class ScreenShareRequest extends Message {
    private int displayMode;
    private int authorizeMode;

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setAuthorizeMode(int authorizeMode) {
        this.authorizeMode = authorizeMode;
    }
}

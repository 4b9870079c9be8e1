package com.renvivex.easiair.protocol;

/**
 * A screen size: the phone's for remote desktop (4/1), the display's for mirroring (6/105, 7/105).
 */
public class WindowSize extends Message {
    private int screenWidth;
    private int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}

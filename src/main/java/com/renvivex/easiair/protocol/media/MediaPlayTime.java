/*
 * Adds a read-only playTime to the inherited video id.
 */
package com.renvivex.easiair.protocol.media;

/** The display's play position (8/102). */
public class MediaPlayTime extends MediaIdentify {
    private int playTime;

    public int getPlayTime() {
        return playTime;
    }
}

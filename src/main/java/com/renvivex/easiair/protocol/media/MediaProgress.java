/*
 * Seek command carrying one double progress value; it is only settable, and its range is not
 * checked here.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/** Seek to a position (8/3). */
public class MediaProgress extends Message {
    private double progress;

    public void setProgress(double progress) {
        this.progress = progress;
    }
}

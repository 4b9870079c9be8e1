/*
 * Carries one int step, and any sign or size is accepted here.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/** A volume step (8/4). */
public class MediaVolumn extends Message {
    private int increment;

    public void setIncrement(int increment) {
        this.increment = increment;
    }
}

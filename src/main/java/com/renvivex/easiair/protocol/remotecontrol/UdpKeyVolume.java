/*
 * Write-only volume event: a step and an int timestamp, both stored unchecked; the sign of the
 * step is not limited here.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/** A volume step (3/62, over UDP). */
public class UdpKeyVolume extends Message {
    private int increment;
    private int timeStamp;

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}

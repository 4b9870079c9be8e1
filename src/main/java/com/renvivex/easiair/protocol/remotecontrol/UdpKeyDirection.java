/*
 * Write-only key event: a direction code and an int timestamp, both set by the sender with no
 * checks.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/** A direction key (3/61, over UDP). */
public class UdpKeyDirection extends Message {
    private int direction;
    private int timeStamp;

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}

/*
 * Write-only key event: a function code plus an int timestamp, stored as given with no getters or
 * range checks.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/** A function key (3/63, over UDP). */
public class UdpKeyFunction extends Message {
    private int function;
    private int timeStamp;

    public void setFunction(int function) {
        this.function = function;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}

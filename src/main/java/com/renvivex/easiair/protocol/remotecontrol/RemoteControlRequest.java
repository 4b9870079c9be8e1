package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/** Asks the display for remote control (3/1). */
public class RemoteControlRequest extends Message {
    private int requestType;

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
}

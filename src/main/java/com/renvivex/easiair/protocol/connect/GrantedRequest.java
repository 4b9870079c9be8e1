package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * The display's answer to a new connection (1/101): whether it is let in, and the devices already there.
 */
public class GrantedRequest extends Message {
    private boolean granted;
    private BaseGranted[] devices;

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public BaseGranted[] getDevices() {
        return devices;
    }

    public void setDevices(BaseGranted[] devices) {
        this.devices = devices;
    }
}

package com.renvivex.easiair.protocol;

/** Address of the relay through which the display reaches the phone's file server. */
public class LcxServerResponse extends Message {
    private String lcxServerIp;
    private int lcxServerPort;

    public String getLcxServerIp() {
        return lcxServerIp;
    }

    public int getLcxServerPort() {
        return lcxServerPort;
    }
}

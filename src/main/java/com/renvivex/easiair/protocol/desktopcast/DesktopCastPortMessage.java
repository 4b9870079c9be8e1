package com.renvivex.easiair.protocol.desktopcast;

import com.renvivex.easiair.protocol.Message;

/** Where a desktop-cast stream goes: the phone's address (15/1) or the display's (15/102). */
public class DesktopCastPortMessage extends Message {
    private String ip;
    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.BaseResponse;

/** Answer to a remote-control request (3/101): the UDP port for pointer and key events. */
public class RemoteControlResponse extends BaseResponse {
    private int port;

    public int getPort() {
        return port;
    }
}

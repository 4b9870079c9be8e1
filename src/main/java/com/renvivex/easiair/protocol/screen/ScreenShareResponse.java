package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.BaseResponse;

/** Answer to a mirroring request (6/102, 7/102): the port to push video to. */
public class ScreenShareResponse extends BaseResponse {
    private int videoPort;

    public int getVideoPort() {
        return videoPort;
    }
}

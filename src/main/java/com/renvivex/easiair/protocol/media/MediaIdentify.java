package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/** Names the video a display event is about (8/109-112). */
public class MediaIdentify extends Message {
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}

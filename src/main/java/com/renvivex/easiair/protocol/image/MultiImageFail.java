package com.renvivex.easiair.protocol.image;

/** One photo the display could not load. */
public class MultiImageFail {
    private String uri;

    public String getUri() {
        return uri;
    }
}

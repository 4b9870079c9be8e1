/*
 * Write-only play command: the phone sets the port and uri where the file is served, its name and
 * a type code, with no checks or getters here.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/** Asks the display to play a file the phone serves (8/1). */
public class MediaTransformRequest extends Message {
    private int port;
    private String uri;
    private String name;
    private int type;

    public void setPort(int port) {
        this.port = port;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }
}

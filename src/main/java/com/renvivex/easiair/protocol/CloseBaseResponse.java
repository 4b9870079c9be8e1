package com.renvivex.easiair.protocol;

/** Sent by the display when it closes a function; type tells why. */
public class CloseBaseResponse extends Message {
    private int type;

    public int getType() {
        return type;
    }
}

package com.renvivex.easiair.protocol.quiz;

import com.renvivex.easiair.protocol.Message;

/** A quiz starting (13/101), ending (13/102) or a race starting (13/103). */
public class ModeStateChangeMessage extends Message {
    private int mode;
    private int count;

    public int getMode() {
        return mode;
    }

    public int getCount() {
        return count;
    }
}

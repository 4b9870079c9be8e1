/*
 * Carries the typed text as one string, stored as given with no getter.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/** Text typed on the phone (3/3). */
public class InputText extends Message {
    private String content;

    public void setContent(String content) {
        this.content = content;
    }
}

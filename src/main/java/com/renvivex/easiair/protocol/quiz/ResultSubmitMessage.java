/*
 * Write-only answer submission: the student id, quiz mode, question index and answer text are set
 * one by one and stored unchecked, so an unset string stays null.
 */
package com.renvivex.easiair.protocol.quiz;

import com.renvivex.easiair.protocol.Message;

/** A student's answer (13/5). */
public class ResultSubmitMessage extends Message {
    private String id;
    private int mode;
    private int index;
    private String answer;

    public void setId(String id) {
        this.id = id;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}

package com.renvivex.easiair.protocol.quiz;

import com.renvivex.easiair.protocol.Message;

/** The students picked for a quiz mode (13/107). */
public class StuSelectResultMessage extends Message {
    private int mode;
    private String[] students;

    public int getMode() {
        return mode;
    }

    public String[] getStudents() {
        return students;
    }
}

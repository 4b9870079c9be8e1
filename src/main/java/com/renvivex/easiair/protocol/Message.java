package com.renvivex.easiair.protocol;

/**
 * Header of every message on the display link: version, command type, command id and sequence.
 * Subclasses add the body fields; a plain Message is a command without a body.
 */
public class Message {
    private byte version;
    private byte commandType;
    private byte commandId;
    private int sequence;

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getCommandType() {
        return commandType;
    }

    public void setCommandType(byte commandType) {
        this.commandType = commandType;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}

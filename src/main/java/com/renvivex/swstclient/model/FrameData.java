package com.renvivex.swstclient.model;

/** One video frame on the mirroring and remote-desktop streams: length, type and the bytes. */
public class FrameData {
    private int length;
    private int type;
    private byte[] data;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The buffer is made on first use, so a frame that is given the caller's bytes never allocates one. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[FrameFactory.BUFFER_SIZE];
        }
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * Sent by the display right after connect (1/103): its kind and id, which pick the function menu,
 * and its activation (1 when the display is licensed; otherwise sessions on it are time-limited).
 */
public class ReceiverInfo extends Message {
    private int activation;
    private int receiverType;
    private int receiverId;
    /** The function types the display supports (the command types of its functions). */
    private int[] functions;
    /** How many phones the display takes; a display for 11 or more fetches files through a relay. */
    private int maxConnections;

    public int getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(int receiverType) {
        this.receiverType = receiverType;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public int getActivation() {
        return activation;
    }

    public int[] getFunctions() {
        return functions;
    }

    public void setFunctions(int[] functions) {
        this.functions = functions;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }
}

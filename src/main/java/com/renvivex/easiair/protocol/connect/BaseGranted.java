/*
 * Holds one device entry on the display link: the Message header plus identity, name, type,
 * protocol version and its functions, all plain fields with getters and setters and no checks.
 * GrantedRequest lists these, and ReportRequest extends it.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * A device known to the display with its functions; the phone sends one back to answer a request (1/1).
 */
public class BaseGranted extends Message {
    private String identity;
    private String name;
    private int type;
    private int protoVersion;
    /**
     * Kept as the same array the caller passed, so later changes to it show here; null until set.
     */
    private Function[] functions;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProtoVersion() {
        return protoVersion;
    }

    public void setProtoVersion(int protoVersion) {
        this.protoVersion = protoVersion;
    }

    public Function[] getFunctions() {
        return functions;
    }

    public void setFunctions(Function[] functions) {
        this.functions = functions;
    }
}

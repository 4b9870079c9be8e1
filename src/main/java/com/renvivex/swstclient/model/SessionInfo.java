package com.renvivex.swstclient.model;

import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.swstclient.manager.DeviceSessionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another phone on the display as the device list shows it: who it is and its functions, at most
 * one per type.
 */
public class SessionInfo {
    private String identity;
    private String name;
    private int type;
    private int protoVersion;
    private long time;
    private int state;
    private final List<Function> functions = new CopyOnWriteArrayList<>();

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The best rank of its functions' states, so a session with a request sorts first; without
     * functions it ranks last.
     */
    public int getPriority() {
        int priority = Integer.MAX_VALUE;
        for (Function function : functions) {
            priority = Math.min(priority, DeviceSessionManager.stateRank(function.getState()));
        }
        return priority;
    }

    public List<Function> getFunctions() {
        return functions;
    }

    public void addFunction(Function function) {
        removeFunction(function);
        functions.add(function);
    }

    /** Stores the function in place of the one of its type and takes its state as the session's. */
    public void updateFunction(Function function) {
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i).getType() == function.getType()) {
                functions.set(i, function);
            }
        }
        state = function.getState();
    }

    public void removeFunction(Function function) {
        for (Function stored : functions) {
            if (stored.getType() == function.getType()) {
                functions.remove(stored);
            }
        }
    }
}

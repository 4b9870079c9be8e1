/*
 * addFunction first drops any stored function of the same type and then appends the new one. The
 * list therefore keeps one entry per type, with the newest last. The list methods share the
 * object's lock.
 */
package com.renvivex.swstclient.model;

import com.renvivex.easiair.protocol.connect.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions one phone still asks the display for, at most one per type.
 */
public class PendingFunctionList {
    private String identity;
    private final List<Function> functions = new ArrayList<>();

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public synchronized void addFunction(Function function) {
        removeFunction(function);
        functions.add(function);
    }

    public synchronized void removeFunction(Function function) {
        // Walks backwards so that removing index i does not shift entries that are still to be
        // checked.
        for (int i = functions.size() - 1; i >= 0; i--) {
            if (functions.get(i).getType() == function.getType()) {
                functions.remove(i);
            }
        }
    }

    public synchronized int getCount() {
        return functions.size();
    }
}

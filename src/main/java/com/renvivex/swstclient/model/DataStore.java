package com.renvivex.swstclient.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory values handed between screens and the analytics timers; gone when the process ends.
 */
public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    private DataStore() {
    }

    public static DataStore getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    /**
     * Marks the key as set; the reader takes it back with remove.
     */
    public void setFlag(String key) {
        values.put(key, Boolean.TRUE);
    }
}

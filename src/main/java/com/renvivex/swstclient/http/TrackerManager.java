package com.renvivex.swstclient.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's file servers, one per screen that offers files, found again by that screen's key.
 */
public class TrackerManager {
    private static TrackerManager instance;

    private final Map<String, LocalFileServer> servers = new HashMap<>();

    public static synchronized TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    public static synchronized boolean isCreated() {
        return instance != null;
    }

    public synchronized LocalFileServer getOrCreateTracker(String key) {
        LocalFileServer server = servers.get(key);
        if (server == null) {
            server = new LocalFileServer();
            servers.put(key, server);
        }
        return server;
    }

    /** The server of the key, or null when there is none. */
    public synchronized LocalFileServer findTracker(String key) {
        return servers.get(key);
    }

    public synchronized boolean hasActiveTracker(String key) {
        LocalFileServer server = servers.get(key);
        return server != null && server.isRunning();
    }

    public synchronized void removeTracker(String key) {
        LocalFileServer server = servers.remove(key);
        if (server != null) {
            server.reset();
        }
    }

    /** Stops every server, e.g. when the display is disconnected. */
    public synchronized void reset() {
        for (LocalFileServer server : servers.values()) {
            server.reset();
        }
        servers.clear();
    }
}

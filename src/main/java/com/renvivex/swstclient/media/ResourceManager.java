package com.renvivex.swstclient.media;

/**
 * Frees what the media lists hold beyond a connection: the audio store watch.
 */
public class ResourceManager {
    private static ResourceManager instance;

    private ResourceManager() {
    }

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public void release() {
        AudioLoader.getInstance().release();
    }
}

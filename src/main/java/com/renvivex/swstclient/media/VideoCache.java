package com.renvivex.swstclient.media;

import com.bumptech.glide.Glide;
import com.renvivex.swstclient.application.MyApplication;

/**
 * The video list's thumbnails, which Glide decodes from the video files and keeps in memory.
 */
public class VideoCache {
    private static VideoCache instance;

    private VideoCache() {
    }

    public static synchronized VideoCache getInstance() {
        if (instance == null) {
            instance = new VideoCache();
        }
        return instance;
    }

    /** Drops the decoded thumbnails; called on the main thread when the connection ends. */
    public void release() {
        Glide.get(MyApplication.getContext()).clearMemory();
    }
}

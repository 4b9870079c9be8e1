package com.renvivex.swstclient.model;

import java.util.ArrayDeque;

/** A small pool of frames, so the streams do not allocate a 3 MiB buffer per frame. */
public final class FrameFactory {
    /** The largest frame the remote-desktop stream takes (RemoteDesktopClient's 3 MiB limit). */
    public static final int BUFFER_SIZE = 3 * 1024 * 1024;
    private static final int POOL_SIZE = 4;
    private static final ArrayDeque<FrameData> pool = new ArrayDeque<>();

    private FrameFactory() {
    }

    public static synchronized FrameData obtain() {
        FrameData frame = pool.poll();
        return frame != null ? frame : new FrameData();
    }

    /** A frame holding a caller's array instead of its own buffer is dropped, not pooled. */
    public static synchronized void recycle(FrameData frame) {
        if (frame != null && frame.getData().length == BUFFER_SIZE && pool.size() < POOL_SIZE) {
            frame.setLength(0);
            pool.push(frame);
        }
    }
}

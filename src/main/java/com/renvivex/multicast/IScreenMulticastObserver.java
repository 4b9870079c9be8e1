/*
 * Callbacks for stream errors, frame-rate and bitrate reports, the first rendered frame, and log
 * lines, keyed by stream id where one is given.
 */
package com.renvivex.multicast;

public interface IScreenMulticastObserver {
    void onErrorOccured(int streamId, String errorMessage);
    void onFrameRateCallback(int streamId,int frameRate, int bitrate);
    void onFirstFrameRender();
    void onLogCallback(String filename, int line, String funcname, int level, String message);
}

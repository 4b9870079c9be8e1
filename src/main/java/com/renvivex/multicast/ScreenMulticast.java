package com.renvivex.multicast;

import android.view.Surface;

public class ScreenMulticast {
    static {
        // Loading happens at class initialization. If libmulticast cannot be loaded, the class is
        // unusable, since every method below is native.
        System.loadLibrary("multicast");
    }

    /**
     * 设置日志监听
     * @param observer
     */
    public native void setObserver(IScreenMulticastObserver observer);

    /**
     * 开启多播
     * @param url 接收地址 udp://ip:port
     * @param surface 解码Surface
     * @param streamId the caller's key for this stream in the other calls and the observer's callbacks
     * @param multicastEnable 是否为多播
     */
    public native void startStream(String url, Surface surface, int streamId, boolean multicastEnable);

    /**
     * 切换Surface替换新Surface
     * @param newSurface 新Surface
     * @param streamId
     */
    public native void resetSurface(Surface newSurface, int streamId);

    /**
     * 停止多播
     * @param streamId
     */
    public native void stopStream(int streamId);

    /**
     * 调整Surface尺寸
     * @param streamId
     */
    public native void resizeSurface(int streamId, int width, int height);
    /**
     * 销毁Surface
     * @param streamId
     */
    public native void destorySurface(int streamId);
}

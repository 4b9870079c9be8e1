/*
 * Shows decoded H.264 frames on an OpenGL ES 2.0 surface. setup or initWithSize gives the video
 * size to the H264JNI object, builds a VideoRenderer fed by its frame source, and registers this
 * view with it. Surface and frame listeners are then passed on to that renderer.
 */
package com.evrebex.liblink.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.evrebex.liblink.jni.H264JNI;
import com.evrebex.liblink.render.FrameListener;
import com.evrebex.liblink.render.SurfaceCallback;
import com.evrebex.liblink.render.VideoRenderer;

/**
 * 解码图像显示View
 */
public class DisplayView extends GLSurfaceView {


    private VideoRenderer renderer;


    public DisplayView(Context context) {
        this(context, null);
    }

    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //init OpenGL ES 2.0.
        initEgl();
    }

    /**
     * 使用OpenGL ES 2.0上下文
     */
    private void initEgl() {
        // Must run before setRenderer is called, so both constructors do it.
        setEGLContextClientVersion(2);
    }

    public void setup(H264JNI h264JNI) {
        h264JNI.setVideoSize(1920, 1080);
        // GLSurfaceView accepts setRenderer only once, so a repeated setup only re-registers the
        // view.
        if (renderer == null) {
            renderer = new VideoRenderer(this, 1920, 1080, h264JNI.getFrameSource());
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        h264JNI.setDisplayView(this);
    }

    public void initWithSize(H264JNI h264JNI, int width, int height) {
        h264JNI.setVideoSize(width, height);
        // Builds a renderer on every call, unlike setup, so it suits a single call on a view that
        // setup has not used.
        renderer = new VideoRenderer(this, width, height, h264JNI.getFrameSource());
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        h264JNI.setDisplayView(this);
    }

    /**
     * 设置Surface回调
     */
    public void setSurfaceCallback(SurfaceCallback callback) {
        // Before setup or initWithSize there is no renderer, and the callback is dropped.
        if (renderer != null) {
            renderer.setSurfaceCallback(callback);
        }
    }

    /**
     * 设置帧监听
     */
    public void setFrameListener(FrameListener frameListener) {
        if (renderer != null) {
            renderer.setFrameListener(frameListener);
        }
    }
}

/*
 * onCreate registers for six controller outcomes, adds ScreenShareController to the registry, and
 * posts the start and the current orientation; a success sets linked, which gates encoding. The
 * camera opens once the preview surface exists and is released when the surface goes or the screen
 * is destroyed. Each preview frame comes in one reused buffer as YV12 and is repacked to I420 for
 * the encoder. The buffer is then handed back to the camera. The encoder is only created on the
 * first frame after the link is up.
 */
package com.renvivex.swstclient.activity;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvivex.camera.CameraUtils;
import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ScreenShareController;
import com.renvivex.swstclient.controller.H264Encoder;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;

/**
 * Shows the phone's camera on the display (command type 7). The screen puts ScreenShareController
 * on the bus and asks the display; once the video link is up, preview frames go through
 * H264Encoder to it. Leaving the screen stops the share.
 */
public class CameraActivity extends BaseFunctionActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, EventListener {

    /**
     * Each key here is both registered and unregistered. onEvent treats every key except success
     * and server exit as a failure.
     */
    private static final String[] ACTIONS = {ScreenShareController.ACTION_CONNECT_SUCCESS,
            ScreenShareController.ACTION_CONNECT_FAILED, ScreenShareController.ACTION_RESPONSE_FAILURE,
            ScreenShareController.ACTION_RESPONSE_OUT_OF_RANGE, ScreenShareController.ACTION_SERVER_DENY,
            ScreenShareController.ACTION_SERVER_EXIT};

    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Created on the preview thread once linked; stopped and cleared by releaseCamera.
     */
    private H264Encoder encoder;
    /** Set on the main thread when the video link is up, read on the preview thread. */
    private volatile boolean linked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.camera_surface_view)).getHolder().addCallback(this);
        // Registering before the start is posted lets an outcome that comes back at once still
        // reach onEvent.
        registerListener(this, ACTIONS);
        // ScreenShareController is put on the bus first, so the start and direction posts after it
        // have a handler to reach.
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), ScreenShareController.class);
        postEvent(new EventMessage(ScreenShareController.ACTION_START));
        postEvent(new EventMessage(ScreenShareController.ACTION_CHANGE_DIRECTION), ScreenUtils.getOrientation());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each rotation during the share is passed on as the new Configuration orientation value.
        postEvent(new EventMessage(ScreenShareController.ACTION_CHANGE_DIRECTION), newConfig.orientation);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        if (isAction(message, ScreenShareController.ACTION_CONNECT_SUCCESS)) {
            // Only sets the flag; encoding begins with the next preview frame.
            linked = true;
        } else if (isAction(message, ScreenShareController.ACTION_SERVER_EXIT)) {
            // The display ended the share, so the screen closes without a message.
            finish();
        } else {
            // Refused, out of range or failed: the reason when the display gave one.
            ToastUtils.show(this, args.length > 0 ? (String) args[0] : getString(R.string.camera_play_error));
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none. Any failure in this block, a missing permission included, is caught below,
            // shown as the play error, and ends the screen.
            camera = Camera.open();
            if (!CameraUtils.hasCameraPermission(camera)) {
                throw new IllegalStateException("no camera permission");
            }
            Camera.Parameters parameters = camera.getParameters();
            // The chosen size is kept in a field because the encoder and toI420 use the same width
            // and height.
            previewSize = CameraUtils.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),
                    ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // YV12 is requested because toI420 assumes its layout: Y, then V, then U, with rows
            // padded to 16 bytes.
            parameters.setPreviewFormat(ImageFormat.YV12);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            // With a buffer callback, frames come only while a buffer is queued. One buffer is
            // added here and onPreviewFrame returns it after each frame, so frames arrive one at a
            // time.
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(new byte[CameraUtils.getYuvBufferSize(previewSize.width, previewSize.height)]);
            camera.startPreview();
        } catch (Exception e) {
            Logger.error(TAG, "camera", e);
            ToastUtils.show(this, getString(R.string.camera_play_error));
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Before the link is up, frames are dropped, but the buffer is still returned below.
        if (linked) {
            try {
                if (encoder == null) {
                    encoder = new H264Encoder();
                    // Planar 4:2:0 input, which matches the I420 layout that toI420 produces.
                    encoder.start(previewSize.width, previewSize.height,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                }
                // The timestamp is in microseconds; for example, 2,000,000,000 ns from
                // elapsedRealtimeNanos gives 2,000,000.
                encoder.queueFrame(toI420(data, previewSize.width, previewSize.height),
                        SystemClock.elapsedRealtimeNanos() / 1000);
            } catch (Exception e) {
                // An encode failure is logged and that frame is skipped; the preview keeps
                // running.
                Logger.error(TAG, "encode", e);
            }
        }
        // Without this the camera runs out of buffers and stops delivering frames.
        camera.addCallbackBuffer(data);
    }

    /** YV12 (Y, V, U; rows padded to 16 bytes) to I420 (Y, U, V; packed), the encoder's planar input. */
    private static byte[] toI420(byte[] yv12, int width, int height) {
        // For width 640, yStride is 640 and cStride is (320+15)/16*16 = 320. For width 360,
        // yStride is 368 and cStride is (180+15)/16*16 = 192.
        int yStride = (width + 15) / 16 * 16;
        int cStride = (width / 2 + 15) / 16 * 16;
        int cWidth = width / 2;
        // The output is packed: Y takes width*height bytes, then U and V a quarter of that each.
        // For 640x480 that is 307,200 + 76,800 + 76,800 = 460,800 bytes.
        int ySize = width * height;
        byte[] out = new byte[ySize * 3 / 2];
        for (int row = 0; row < height; row++) {
            // Copied row by row, which drops the stride padding.
            System.arraycopy(yv12, row * yStride, out, row * width, width);
        }
        int vStart = yStride * height;
        // In YV12 the V plane starts right after the padded Y plane, and U after V; each chroma
        // plane takes cStride*height/2 bytes.
        int uStart = vStart + cStride * height / 2;
        for (int row = 0; row < height / 2; row++) {
            // U is copied into the slot right after Y and V into the slot at ySize*5/4, which
            // swaps the planes' order from YV12's.
            System.arraycopy(yv12, uStart + row * cStride, out, ySize + row * cWidth, cWidth);
            System.arraycopy(yv12, vStart + row * cStride, out, ySize * 5 / 4 + row * cWidth, cWidth);
        }
        return out;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Called from both surfaceDestroyed and onDestroy; nulling each field makes the second call do
     * nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so the camera stops calling onPreviewFrame before it
            // is stopped and released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the exit is posted, so this screen gets no outcome of its own
        // teardown.
        unregisterListener(ACTIONS);
        releaseCamera();
        // The stop goes out before the controller leaves the bus.
        postEvent(new EventMessage(ScreenShareController.ACTION_EXIT));
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), ScreenShareController.class);
    }

    @Override
    protected boolean isFullScreen() {
        // Always full screen, so initStatusBar sets FLAG_FULLSCREEN and no top bar is padded;
        // getTopBarView returns null to match.
        return true;
    }

    @Override
    protected View getTopBarView() {
        return null;
    }
}

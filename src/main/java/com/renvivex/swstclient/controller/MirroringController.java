package com.renvivex.swstclient.controller;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.ScreenMirroringView;

/**
 * The mirror button and the screen stream behind it: the granted MediaProjection feeds a virtual
 * display whose picture H264Encoder sends to the display. The stream starts once the display has
 * accepted (startStreaming) and reports itself as ACTION_START_SUCCESS or ACTION_START_FAIL.
 */
public class MirroringController {
    private static final String TAG = "MirroringController";
    private static final int STATE_IDLE = 0;
    private static final int STATE_MIRRORING = 1;
    private static final int STATE_FAILED = 2;
    /** Outlives the fragment's view, so a re-created one shows the same state. */
    private static int state = STATE_IDLE;

    /** The fragment's side: start (auth true when the display asked) and reset after a failure. */
    public interface MirroringCallback {
        void onStartRequest(boolean auth);

        void onRetryRequest();
    }

    private final ScreenMirroringView view;
    private MirroringCallback callback;
    private MediaProjection projection;
    private VirtualDisplay display;
    private H264Encoder encoder;
    /** The display's size from its resolution request; 0 until it sends one. */
    private int boxWidth;
    private int boxHeight;

    public MirroringController(ScreenMirroringView view) {
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked();
            }
        });
    }

    private void onViewClicked() {
        if (callback == null) {
            return;
        }
        if (state == STATE_IDLE) {
            callback.onStartRequest(false);
        } else if (state == STATE_FAILED) {
            callback.onRetryRequest();
            callback.onStartRequest(false);
        }
    }

    public void setCallback(MirroringCallback callback) {
        this.callback = callback;
    }

    public void showIdle() {
        state = STATE_IDLE;
        view.showIdle();
    }

    public void showMirroring() {
        state = STATE_MIRRORING;
        view.showMirroring();
    }

    public void showProgress() {
        view.setProgressVisible(true);
    }

    public void hideProgress() {
        view.setProgressVisible(false);
    }

    public void restoreState() {
        if (state == STATE_MIRRORING) {
            view.showMirroring();
        } else if (state == STATE_FAILED) {
            view.showFailed();
        } else {
            view.showIdle();
        }
    }

    /** The display asked for the screen. */
    public void requestStart() {
        if (callback != null) {
            callback.onStartRequest(true);
        }
    }

    public void onResponseSuccess() {
        Logger.debug(TAG, "display accepted the screen");
    }

    public void onReceiverTypeReceived() {
        showIdle();
    }

    public void onConnectFailed() {
        state = STATE_FAILED;
        view.showFailed();
    }

    public void setMirroringMode(int mode) {
        Logger.debug(TAG, "mirroring mode " + mode);
    }

    public void setMirroringEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    public void setMediaProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void startStreaming() {
        try {
            startEncoder();
            EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_START_SUCCESS));
        } catch (Exception e) {
            Logger.error(TAG, "startStreaming", e);
            stop();
            EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_START_FAIL));
        }
    }

    /** A display that just connected learns the stream's size from the next key frame's SPS. */
    public void sendResolution(int width, int height) {
        if (width != boxWidth || height != boxHeight) {
            changeResolution(width, height);
        } else if (encoder != null) {
            encoder.requestKeyFrame();
        }
    }

    /** The display's size: the stream is scaled to fit it. */
    public void changeResolution(int width, int height) {
        boxWidth = width;
        boxHeight = height;
        restartEncoder();
    }

    /** The phone turned: the stream takes the screen's new shape. */
    public void onOrientationChanged(int rotation, int orientation) {
        Logger.debug(TAG, "onOrientationChanged " + rotation + ", " + orientation);
        restartEncoder();
    }

    public void stop() {
        stopEncoder();
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    private void restartEncoder() {
        if (encoder != null) {
            display.setSurface(null);
            stopEncoder();
            startStreaming();
        }
    }

    private void startEncoder() throws Exception {
        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();
        if (boxWidth > 0 && boxHeight > 0) {
            float scale = Math.min(1f, Math.min((float) boxWidth / width, (float) boxHeight / height));
            width = (int) (width * scale);
            height = (int) (height * scale);
        }
        // The encoder takes even sizes only.
        width &= ~1;
        height &= ~1;
        int dpi = view.getResources().getDisplayMetrics().densityDpi;
        H264Encoder started = new H264Encoder();
        started.start(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        encoder = started;
        if (display == null) {
            // The system asks for a callback before the projection's one virtual display.
            projection.registerCallback(new MediaProjection.Callback() {
            }, new Handler(Looper.getMainLooper()));
            display = projection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoder.getInputSurface(), null, null);
        } else {
            display.resize(width, height, dpi);
            display.setSurface(encoder.getInputSurface());
        }
    }

    private void stopEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
    }
}

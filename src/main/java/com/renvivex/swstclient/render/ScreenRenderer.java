package com.renvivex.swstclient.render;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.display.ImageCanvas;
import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.model.FrameFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes the remote desktop's H.264 stream with the platform's MediaCodec straight onto the
 * TextureView's surface. Frames come from the video connection's thread; the surface comes from
 * the main thread, so the decoder opens on the first frame that finds a surface.
 */
public class ScreenRenderer {
    private static final String TAG = "ScreenRenderer";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /** Frame type of SPS/PPS on the stream, as the phone's own sender writes them. */
    private static final int FRAME_CONFIG = 0;
    private static final long INPUT_TIMEOUT_US = 10000;

    /** Told the decoded picture's size once the decoder knows it. */
    public interface RendererListener {
        void onVideoSizeChanged(int width, int height);
    }

    private final ImageCanvas canvas = new ImageCanvas();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private RendererListener listener;
    private MediaCodec decoder;
    private Surface surface;
    /** The last SPS/PPS, fed first to a decoder opened after they went by. */
    private byte[] configData;
    private boolean running;
    private int videoWidth;
    private int videoHeight;
    private int aspectWidth = 1;
    private int aspectHeight = 1;
    private int backgroundColor;

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
    }

    /** The size the decoder is set up for; the stream's own size replaces it when it differs. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setListener(RendererListener listener) {
        this.listener = listener;
    }

    /** Shown on the surface until the first picture covers it. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public ImageCanvas getCanvas() {
        return canvas;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void setSurfaceTexture(SurfaceTexture texture) {
        closeDecoder();
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(texture);
        Canvas background = surface.lockCanvas(null);
        background.drawColor(backgroundColor);
        surface.unlockCanvasAndPost(background);
        // The canvas connection must end before the decoder can draw on the same surface.
        surface.release();
        surface = new Surface(texture);
    }

    public void setSurfaceSize(int width, int height) {
        canvas.setSize(width, height);
    }

    /** Decodes one frame and shows what the decoder has ready; the frame goes back to the pool. */
    public synchronized void drawFrame(FrameData frame) {
        boolean config = frame.getType() == FRAME_CONFIG;
        if (config) {
            configData = Arrays.copyOf(frame.getData(), frame.getLength());
        }
        if (decoder == null && running && surface != null && openDecoder() && !config && configData != null) {
            queue(configData, configData.length, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        if (decoder != null) {
            queue(frame.getData(), frame.getLength(), config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
            render();
        }
        FrameFactory.recycle(frame);
    }

    public synchronized void stop() {
        running = false;
        closeDecoder();
    }

    public synchronized void release() {
        stop();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private boolean openDecoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_WIDTH, aspectWidth);
        format.setInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_HEIGHT, aspectHeight);
        try {
            decoder = MediaCodec.createDecoderByType(MIME_TYPE);
            decoder.configure(format, surface, null, 0);
            decoder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "no decoder for " + MIME_TYPE, e);
            closeDecoder();
            return false;
        }
    }

    private void queue(byte[] data, int length, int flags) {
        int index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index < 0) {
            Logger.warn(TAG, "decoder busy, frame dropped");
            return;
        }
        ByteBuffer buffer = decoder.getInputBuffer(index);
        buffer.clear();
        buffer.put(data, 0, length);
        decoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, flags);
    }

    private void render() {
        int index;
        while ((index = decoder.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && listener != null) {
                MediaFormat format = decoder.getOutputFormat();
                listener.onVideoSizeChanged(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT));
            } else if (index >= 0) {
                decoder.releaseOutputBuffer(index, true);
            }
        }
    }

    private void closeDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                Logger.warn(TAG, "decoder was not running");
            }
            decoder.release();
            decoder = null;
        }
    }
}

package com.renvivex.swstclient.controller;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.transport.StreamUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the phone's picture (the screen through an input surface, or camera frames) to H.264
 * and sends it on the video link. The codec config (SPS and PPS) goes out before each key
 * frame: the link may connect after the encoder has started, and frames sent before that are lost.
 */
public class H264Encoder {
    private static final String TAG = "H264Encoder";
    /** Payload type of a picture frame; SPS and PPS go as type 0. */
    private static final int FRAME_TYPE = 1;
    private static final int FRAME_RATE = 30;

    private MediaCodec codec;
    private Surface inputSurface;
    private byte[] config;
    private Thread drainThread;
    private volatile boolean running;

    /**
     * colorFormat COLOR_FormatSurface makes the input surface; any other takes queueFrame calls.
     */
    public void start(int width, int height, int colorFormat) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            inputSurface = codec.createInputSurface();
        }
        codec.start();
        running = true;
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, TAG);
        drainThread.start();
        Logger.debug(TAG, "start " + width + "x" + height);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Queues one raw frame; dropped when the codec has no free input buffer. */
    public void queueFrame(byte[] frame, long timeUs) {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int length = Math.min(frame.length, input.remaining());
            input.put(frame, 0, length);
            codec.queueInputBuffer(index, 0, length, timeUs, 0);
        }
    }

    /** The next frame becomes a key frame, with the codec config before it. */
    public void requestKeyFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            // A fresh array per frame: the link writes it later, on its own thread.
            byte[] data = new byte[info.size];
            output.position(info.offset);
            output.get(data);
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                config = data;
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && config != null) {
                StreamUtils.sendSpsAndPps(TAG, config, config.length);
            }
            StreamUtils.sendFrame(FRAME_TYPE, data, data.length);
        }
    }

    public void stop() {
        running = false;
        try {
            drainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        codec.stop();
        codec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        Logger.debug(TAG, "stop");
    }
}

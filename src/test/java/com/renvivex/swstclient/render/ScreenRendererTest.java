package com.renvivex.swstclient.render;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.model.FrameFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenRendererTest {

    /** Frames wait for no surface; once the TextureView gives one, the decoder opens and reports the picture's size. */
    @Test
    public void decodesOnceTheSurfaceIsThere() {
        ScreenRenderer renderer = new ScreenRenderer();
        final int[] size = new int[2];
        renderer.setListener(new ScreenRenderer.RendererListener() {
            @Override
            public void onVideoSizeChanged(int x, int y) {
                size[0] = x;
                size[1] = y;
            }
        });
        renderer.setVideoSize(1280, 720);
        renderer.start();
        renderer.drawFrame(frame(0, 0, 0, 0, 1, 0x67));
        assertEquals(0, size[0]);

        renderer.setSurfaceTexture(new SurfaceTexture(0));
        renderer.drawFrame(frame(1, 0, 0, 0, 1, 0x65));

        assertEquals(1280, size[0]);
        assertEquals(720, size[1]);
        renderer.release();
    }

    private static FrameData frame(int type, int... bytes) {
        FrameData frame = FrameFactory.obtain();
        for (int i = 0; i < bytes.length; i++) {
            frame.getData()[i] = (byte) bytes[i];
        }
        frame.setLength(bytes.length);
        frame.setType(type);
        return frame;
    }
}

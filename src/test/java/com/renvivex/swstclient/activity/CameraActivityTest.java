package com.renvivex.swstclient.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvivex.camera.CameraUtils;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.connect.VideoClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;
import stubs.display.ScreenAnswers;

/** The camera share (type 7) from its screen to the display stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private DisplayStandIn display;

    @Before
    public void connect() throws Exception {
        // The host's codec: passes each raw frame through as the encoded one.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        display = new DisplayStandIn(0);
        display.on(7, 3, (phone, m) -> received.add(m));
        display.on(7, 4, (phone, m) -> received.add(m));
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
    }

    @After
    public void close() throws Exception {
        CommandClient.getInstance().destroy();
        display.close();
    }

    @Test
    public void cameraFramesReachTheDisplay() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        waitFor(() -> VideoClient.isRunning() && VideoClient.getInstance().isConnected());
        Message direction = received.poll(5, SECONDS);
        assertEquals(4, direction.getCommandId());
        assertEquals(1, (int) ReflectionHelpers.getField(direction, "orientation"));

        SurfaceView surface = controller.get().findViewById(R.id.camera_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[CameraUtils.getYuvBufferSize(size.width, size.height)]);
        }
        waitFor(() -> ScreenAnswers.FRAMES.get(7) == 3);

        controller.pause().stop().destroy();
        assertEquals(3, received.poll(5, SECONDS).getCommandId());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}

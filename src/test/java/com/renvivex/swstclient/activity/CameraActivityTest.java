package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvivex.camera.CameraUtils;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.transport.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.ScreenAnswers;

/** The camera share (type 7) from the function grid's camera entry to the display stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        // The host's codec: passes each raw frame through as the encoded one.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        // The permission is granted before connect and before the activity is built, so the
        // activity finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = new ConnectedApp().connect();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void cameraEntrySendsFramesToTheDisplay() throws Exception {
        Intent intent = app.open("camera_entrance");
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // setup() alone starts the share. The await that follows holds the test until the app has
        // logged 7/2, the phone-connected line and 7/4.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        ConnectedApp.await(() -> app.logged("7/2") && app.logged("video 7: phone connected") && app.logged("7/4"));

        // The host creates the preview surface and the camera delivers frames.
        SurfaceView surface = controller.get().findViewById(R.id.camera_surface_view);
        // Robolectric creates no surface by itself, so the callbacks the activity registered on
        // the fake holder are invoked by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is read from the activity's private field "camera" by reflection, so renaming
        // that field breaks this test only when it runs.
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The camera's landscape sizes are matched to the portrait screen turned on its side.
        assertTrue(size.width <= ScreenUtils.getScreenHeight() && size.height <= ScreenUtils.getScreenWidth());
        for (int i = 0; i < 3; i++) {
            // Each frame buffer is sized by CameraUtils for the chosen preview size, so every
            // callback gets a full-size, all-zero YUV frame.
            shadowOf(camera).invokePreviewCallback(new byte[CameraUtils.getYuvBufferSize(size.width, size.height)]);
        }
        ConnectedApp.await(() -> ScreenAnswers.FRAMES.get(7) == 3);

        // The full lifecycle teardown has to produce the outgoing 7/3 entry in the log.
        controller.pause().stop().destroy();
        ConnectedApp.await(() -> app.logged("<- 7/3"));
    }
}

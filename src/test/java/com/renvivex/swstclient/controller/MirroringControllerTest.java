package com.renvivex.swstclient.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.ScreenMirroringView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The mirror button and the screen stream under the host's projection and codec. */
@RunWith(RobolectricTestRunner.class)
public class MirroringControllerTest {
    private static final String[] ACTIONS = {ScreenShareHandler.ACTION_START_SUCCESS, ScreenShareHandler.ACTION_SERVER_EXIT};
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final EventListener listener = (message, args) ->
            events.add(message.getAction().substring(message.getAction().lastIndexOf('.') + 1) + Arrays.toString(args));
    private final List<String> requests = new ArrayList<>();
    private MirroringController controller;
    private ScreenMirroringView view;

    @Before
    public void setUp() {
        EventBus.getInstance().register(ScreenShareHandler.class);
        EventBus.getInstance().addListener(this, listener, ACTIONS);
        view = new ScreenMirroringView(RuntimeEnvironment.getApplication(), null);
        controller = new MirroringController(view);
        controller.setCallback(new MirroringController.MirroringCallback() {
            @Override
            public void onStartRequest(boolean auth) {
                requests.add("start " + auth);
            }

            @Override
            public void onRetryRequest() {
                requests.add("retry");
            }
        });
    }

    @After
    public void tearDown() {
        controller.stop();
        EventBus.getInstance().removeListener(this, ACTIONS);
        EventBus.getInstance().unregister(ScreenShareHandler.class);
    }

    @Test
    public void grantedScreenStreamsAndRestartsAtTheDisplaysSize() throws Exception {
        controller.setMediaProjection(grantedProjection());

        controller.startStreaming();
        assertEquals("action_start_success[]", next());
        VirtualDisplay display = ReflectionHelpers.getField(controller, "display");
        assertEquals(ScreenUtils.getScreenWidth(), display.getDisplay().getWidth());

        // A new size restarts the stream on the projection's one virtual display.
        controller.changeResolution(ScreenUtils.getScreenWidth() / 2, ScreenUtils.getScreenHeight());
        assertEquals("action_start_success[]", next());
        assertSame(display, ReflectionHelpers.getField(controller, "display"));
    }

    @Test
    public void streamThatCannotStartEndsTheShareAsAnExit() throws Exception {
        controller.setMediaProjection(null);

        controller.startStreaming();

        assertEquals("action_server_exit[-1]", next());
    }

    @Test
    public void buttonStartsWhenIdleAndRetriesAfterAFailure() {
        view.performClick();
        controller.showMirroring();
        view.performClick();
        controller.onConnectFailed();
        view.performClick();

        assertEquals(Arrays.asList("start false", "retry", "start false"), requests);
    }

    /** What the consent screen hands back, with the host's projection behind it. */
    static MediaProjection grantedProjection() {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return ((MediaProjectionManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, data);
    }

    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return events.poll();
    }
}

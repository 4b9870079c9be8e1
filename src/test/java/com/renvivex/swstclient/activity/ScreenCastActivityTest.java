/*
 * Robolectric tests of the screen that shows the display's broadcast. open() clears the recorded
 * cast address, connects, and has the display start a cast. It then builds ScreenCastActivity from
 * the intent the main screen started and calls the surface callbacks by hand. Finally it waits
 * until the display has recorded the address the screen sent. The tests drive frames, stops and
 * failures through display commands or a hand-built 15/102 push, and read the private fields
 * retryCount and pendingPush by reflection. close() finishes the screen if needed and runs it to
 * destroy before closing the app.
 */
package com.renvivex.swstclient.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastPortMessage;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.manager.FunctionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;
import stubs.display.ScreenAnswers;

/**
 * Watching the display's broadcast (type 15): the display stand-in starts it, the main screen opens
 * the cast screen, and the multicast stand-in receives the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastActivityTest {
    private ConnectedApp app;
    private ActivityController<ScreenCastActivity> controller;

    @Before
    public void open() throws Exception {
        // castAddress is static, so it is cleared here; otherwise the wait at the end of open()
        // could pass on a value left by an earlier test.
        ScreenAnswers.castAddress = null;
        app = new ConnectedApp().connect();
        app.command("cast-start");
        // peek does not consume the intent; the next line takes it.
        ConnectedApp.await(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        Intent started = shadowOf(app.main).getNextStartedActivity();
        assertEquals(ScreenCastActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ScreenCastActivity.class, started).setup();
        // The host creates the picture's surface.
        SurfaceView surface = controller.get().findViewById(R.id.surface_view);
        // Robolectric creates no real surface, so surfaceCreated is sent to every registered
        // callback to let the screen start.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ConnectedApp.await(() -> ScreenAnswers.castAddress != null);
    }

    @After
    public void close() throws Exception {
        // After a stop from the display the screen may already be finishing, so finish is called
        // only when it is not.
        if (!controller.get().isFinishing()) {
            // The user leaves the screen.
            controller.get().finish();
        }
        // The lifecycle is driven to destroy so the screen releases its stream before the app
        // closes.
        controller.pause().stop().destroy();
        app.close();
    }

    @Test
    public void broadcastShowsItsFirstFrameAndItsStopClosesTheScreen() throws Exception {
        assertEquals("127.0.0.1", ScreenAnswers.castAddress.getIp());
        assertTrue(ScreenAnswers.castAddress.getPort() > 0);

        app.command("cast-push");
        // The 15/2 report with isCasting=true is taken as proof that the first frame arrived,
        // after which the loading view is gone.
        ConnectedApp.await(() -> app.logged("<- 15/2", "isCasting=true"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_view).getVisibility());

        app.command("cast-stop");
        ConnectedApp.await(() -> controller.get().isFinishing() && app.logged("<- 15/2", "isCasting=false"));
        // Once the cast has stopped, FunctionManager no longer reports itself busy.
        assertFalse(FunctionManager.getInstance().isBusy());
    }

    @Test
    public void noFrameIn10SecondsShowsRetryWhichStartsAgain() throws Exception {
        // The push names the recorded address, but no datagrams follow, so no frame ever arrives.
        pushTo(ScreenAnswers.castAddress.getIp());
        View failed = controller.get().findViewById(R.id.view_connect_fail);

        // The fail view is still hidden at 9 s and shown at 10 s, which places the no-frame
        // timeout between 9 and 10 s.
        ShadowLooper.idleMainLooper(9, SECONDS);
        assertEquals(View.GONE, failed.getVisibility());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(View.VISIBLE, failed.getVisibility());

        // Retry hides the fail view, shows loading again and restarts the wait; another 10 s
        // brings the fail view back.
        controller.get().findViewById(R.id.tv_retry).performClick();
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loading_view).getVisibility());
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals(View.VISIBLE, failed.getVisibility());
    }

    @Test
    public void streamErrorsRestartTwiceThenShowRetry() throws Exception {
        // An address the receiver cannot open: each start reports an error.
        pushTo("");

        // Runs everything already posted to the main looper without moving the clock, so each
        // retry after an error runs now.
        ShadowLooper.idleMainLooper();

        // Two restarts were made before the screen gave up and showed retry.
        assertEquals(2, (int) ReflectionHelpers.getField(controller.get(), "retryCount"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.view_connect_fail).getVisibility());
    }

    /** 15/102 without datagrams behind it; returns once the screen has started the stream. */
    private void pushTo(String ip) throws Exception {
        DesktopCastPortMessage push = DisplayStandIn.header(new DesktopCastPortMessage(), 15, 102, 0);
        push.setIp(ip);
        push.setPort(ScreenAnswers.castAddress.getPort());
        app.display.broadcast(push);
        // pendingPush turning false shows the screen has taken the push and started the stream.
        ConnectedApp.await(() -> !ReflectionHelpers.<Boolean>getField(controller.get(), "pendingPush"));
    }
}

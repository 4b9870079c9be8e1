package com.renvivex.swstclient.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.desktopcast.DesktopCastPortMessage;
import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;
import com.renvivex.framework.event.EventBus;
import com.renvivex.swstclient.action.DesktopCastHandler;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.manager.FunctionManager;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;
import stubs.display.ScreenAnswers;

/** Watching the display's broadcast (type 15) against the display stand-in and the multicast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastActivityTest {
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private DisplayStandIn display;
    private ActivityController<ScreenCastActivity> controller;

    @Before
    public void open() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        ScreenUtils.release();
        ScreenAnswers.castAddress = null;
        display = new DisplayStandIn(0);
        display.start();
        EventBus.getInstance().register(DesktopCastHandler.class);
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());

        // What MainActivity does on the display's 15/101.
        FunctionManager.getInstance().saveScreenCastMessage(DisplayStandIn.header(new ScreenCastMessage(), 15, 101, 0));
        ScreenCastActivity.start(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ScreenCastActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(() -> ScreenAnswers.castAddress != null);
    }

    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        EventBus.getInstance().unregister(DesktopCastHandler.class);
        CommandClient.getInstance().destroy();
        display.close();
    }

    @Test
    public void firstFrameOfThePushedStreamIsReported() throws Exception {
        assertEquals("127.0.0.1", ScreenAnswers.castAddress.getIp());
        assertTrue(ScreenAnswers.castAddress.getPort() > 0);
        display.on(15, 2, (phone, m) -> received.add(m));

        display.commandLoop(new ByteArrayInputStream("cast-push\n".getBytes()));

        waitFor(() -> !received.isEmpty());
        assertTrue(ReflectionHelpers.<Boolean>getField(received.poll(), "isCasting"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void displaysStopClosesTheScreenAndEndsTheCast() throws Exception {
        display.on(15, 2, (phone, m) -> received.add(m));
        // MainActivity's side of the display's 15/103.
        EventBus.getInstance().addListener(this, (message, args) -> {
            FunctionManager.getInstance().saveScreenCastMessage((Message) args[0]);
            if (FunctionManager.getInstance().isBusy()) {
                FunctionManager.getInstance().finishScreenCastActivity();
            }
        }, DesktopCastHandler.ACTION_STOP_SCREEN_CAST);

        display.commandLoop(new ByteArrayInputStream("cast-stop\n".getBytes()));

        waitFor(() -> controller.get().isFinishing());
        waitFor(() -> !received.isEmpty());
        assertFalse(ReflectionHelpers.<Boolean>getField(received.poll(), "isCasting"));
        assertFalse(FunctionManager.getInstance().isBusy());
        EventBus.getInstance().removeListener(this, DesktopCastHandler.ACTION_STOP_SCREEN_CAST);
    }

    @Test
    public void noFrameIn10SecondsShowsRetryWhichStartsAgain() throws Exception {
        pushTo(ScreenAnswers.castAddress.getIp());
        View failed = controller.get().findViewById(R.id.view_connect_fail);

        ShadowLooper.idleMainLooper(9, SECONDS);
        assertEquals(View.GONE, failed.getVisibility());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(View.VISIBLE, failed.getVisibility());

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

        ShadowLooper.idleMainLooper();

        assertEquals(2, (int) ReflectionHelpers.getField(controller.get(), "retryCount"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.view_connect_fail).getVisibility());
    }

    /** 15/102 without datagrams behind it; returns once the screen has started the stream. */
    private void pushTo(String ip) throws Exception {
        DesktopCastPortMessage push = DisplayStandIn.header(new DesktopCastPortMessage(), 15, 102, 0);
        push.setIp(ip);
        push.setPort(ScreenAnswers.castAddress.getPort());
        display.broadcast(push);
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(controller.get(), "pendingPush"));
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

package com.renvivex.swstclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.Display;
import android.view.Surface;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.ScreenPermissionActivity;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.service.ScreenCaptureService;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.view.ScreenMirroringView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;

/**
 * Mirroring from the function grid's button: consent, the capture service, 6/2 and its answer,
 * the stream's start, and 6/4 with the new shape when the phone turns. Needs the whole app.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionFragmentMirrorTest {
    private final BlockingQueue<Message> directions = new LinkedBlockingQueue<>();
    private DisplayStandIn display;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        display = new DisplayStandIn(0);
        display.on(6, 4, (phone, m) -> directions.add(m));
        display.start();
        PrefsUtils.putString("token", "token");
        UserSession.getInstance().update(new UserInfoChangedEvent());
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
        EventBus.getInstance().post(new EventMessage(ClientActions.ACTION_RECEIVER_TYPE), 1, 1);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        CommandClient.getInstance().destroy();
        display.close();
    }

    @Test
    public void mirrorButtonSharesTheScreenAndATurnSendsItsNewShape() throws Exception {
        ScreenMirroringView button = main.findViewById(R.id.screen_mirroring_view);
        button.performClick();

        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(ScreenPermissionActivity.class.getName(), permission.getComponent().getClassName());
        ScreenPermissionActivity consent = Robolectric.buildActivity(ScreenPermissionActivity.class, permission).setup().get();
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, grantedProjection());
        Robolectric.buildService(ScreenCaptureService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        Message first = next();
        assertEquals(1, (int) ReflectionHelpers.getField(first, "orientation"));
        TextView label = (TextView) button.getChildAt(0);
        waitFor(() -> main.getString(R.string.mirror_running).contentEquals(label.getText()));

        RuntimeEnvironment.setQualifiers("+land");
        Display screen = ((DisplayManager) main.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        shadowOf(screen).setRotation(Surface.ROTATION_90);
        main.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Message turned = next();
        assertEquals(2, (int) ReflectionHelpers.getField(turned, "orientation"));
        assertTrue((int) ReflectionHelpers.getField(turned, "screenWidth")
                > (int) ReflectionHelpers.getField(turned, "screenHeight"));
    }

    private static Intent grantedProjection() {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    private Message next() throws InterruptedException {
        waitFor(() -> !directions.isEmpty());
        return directions.poll();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}

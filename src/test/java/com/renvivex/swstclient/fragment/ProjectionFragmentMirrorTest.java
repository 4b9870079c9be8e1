/*
 * Runs mirroring end to end on a connected app. A button click or a display command leads to the
 * consent screen, consent() approves it and starts the capture service, and the tests then await
 * log lines and the button's label. The controller's encoder and virtual display are read by
 * reflection through the menu fragment's mirroringController field, so renaming those fields
 * breaks these tests. A turn of the phone is simulated by setting landscape qualifiers and the
 * display's rotation, then broadcasting a configuration change.
 */
package com.renvivex.swstclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.Display;
import android.view.Surface;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.activity.ScreenPermissionActivity;
import com.renvivex.swstclient.controller.H264Encoder;
import com.renvivex.swstclient.service.ScreenCaptureService;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.ScreenMirroringView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.ScreenAnswers;

/**
 * Mirroring from the function grid's button against the display stand-in: consent, the capture
 * service, 6/2 and its answer, the video link and its frames, 6/4 when the phone turns, and the
 * display's own ask, size and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionFragmentMirrorTest {
    private ConnectedApp app;
    private ScreenMirroringView button;

    @Before
    public void setUp() throws Exception {
        // Overlay drawing is allowed before connecting, so the app sees it from the start.
        ShadowSettings.setCanDrawOverlays(true);
        app = new ConnectedApp().connect();
        button = app.main.findViewById(R.id.screen_mirroring_view);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void mirrorButtonStreamsTheScreenTurnsAndStops() throws Exception {
        button.performClick();
        consent(app);

        // One await covers four facts: 6/2 with authorizeMode=0 (the display-started share below
        // logs 1), the video link message, 6/4 with orientation=1, and the running label.
        ConnectedApp.await(() -> app.logged("6/2", "authorizeMode=0") && app.logged("video 6: phone connected")
                && app.logged("6/4", "orientation=1") && label().equals(app.main.getString(R.string.mirror_running)));
        // The host's screen draws a picture into the encoder's input.
        ReflectionHelpers.<H264Encoder>getField(controller(), "encoder").queueFrame(new byte[]{0, 0, 0, 1, 0x65, 1}, 0);
        ConnectedApp.await(() -> ScreenAnswers.FRAMES.get(6) > 0);

        // Landscape qualifiers swap the screen size, display 0 is set to rotation 90, and a
        // configuration broadcast follows.
        RuntimeEnvironment.setQualifiers("+land");
        Display screen = ((DisplayManager) app.main.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        shadowOf(screen).setRotation(Surface.ROTATION_90);
        app.main.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Width must exceed height before the log is checked, since the 6/4 line is matched
        // against the current sizes.
        assertTrue(ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight());
        ConnectedApp.await(() -> app.logged("6/4", "orientation=2",
                "screenWidth=" + ScreenUtils.getScreenWidth(), "screenHeight=" + ScreenUtils.getScreenHeight()));

        // Another function while mirroring asks first; its disconnect button ends the share.
        app.open("photo_entrance");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log must show 6/3 sent, and the label must return to its start text.
        ConnectedApp.await(() -> app.logged("<- 6/3") && label().equals(app.main.getString(R.string.mirror_start)));
    }

    @Test
    public void displayAsksForTheScreenResizesItAndEndsIt() throws Exception {
        // The display starts this share, so 6/2 must carry authorizeMode=1.
        app.command("mirror-ask");
        consent(app);
        ConnectedApp.await(() -> app.logged("6/2", "authorizeMode=1") && app.logged("6/4", "orientation=1")
                && label().equals(app.main.getString(R.string.mirror_running)));
        // The virtual display is kept so the test can check that a resize changes it in place.
        VirtualDisplay display = ReflectionHelpers.getField(controller(), "display");

        app.command("mirror-size 640 360");
        // After the 640 by 360 command, both sides must fit within it. assertSame then shows the
        // controller kept the same VirtualDisplay object.
        ConnectedApp.await(() -> display.getDisplay().getWidth() <= 640 && display.getDisplay().getHeight() <= 360);
        assertSame(display, ReflectionHelpers.getField(controller(), "display"));

        // An exit from the display with argument 2 returns the label to start and shows the
        // race_screen message. No 6/3 is sent back, unlike the phone-side stop.
        app.command("mirror-exit 2");
        ConnectedApp.await(() -> label().equals(app.main.getString(R.string.mirror_start)));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.main.getString(R.string.race_screen), shadowOf(tip).getMessage().toString());
        assertFalse(app.logged("<- 6/3"));
    }

    @Test
    public void displayAsksAfterThePhoneTurnedWhileNotMirroring() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        Display screen = ((DisplayManager) app.main.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        shadowOf(screen).setRotation(Surface.ROTATION_90);
        // The turn's broadcasts: the new rotation, then one once it holds.
        app.main.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        app.main.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Idling runs both broadcasts before the display asks, so the ask meets the settled
        // rotation.
        ConnectedApp.idle();

        app.command("mirror-ask");
        consent(app);
        ConnectedApp.await(() -> app.logged("6/2", "authorizeMode=1"));
    }

    /** The user allows the capture on the system's consent screen; the host runs the capture service. */
    public static void consent(ConnectedApp app) throws Exception {
        // Waits for the app to start the permission screen, then builds that screen from its
        // intent.
        ConnectedApp.await(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        Intent permission = shadowOf(app.main).getNextStartedActivity();
        assertEquals(ScreenPermissionActivity.class.getName(), permission.getComponent().getClassName());
        ScreenPermissionActivity screen = Robolectric.buildActivity(ScreenPermissionActivity.class, permission).setup().get();
        // A Binder carrying a default IMediaProjection serves as the projection token, returned as
        // RESULT_OK to the request the permission screen made.
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        // Robolectric only records started services, so the capture service is created and its
        // start command run here by hand.
        Robolectric.buildService(ScreenCaptureService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    private Object controller() {
        // Reads the menu fragment's private mirroringController by reflection.
        return ReflectionHelpers.getField(app.main.getMenuFragment(), "mirroringController");
    }

    private String label() {
        // The button's first child holds the label text.
        return ((TextView) button.getChildAt(0)).getText().toString();
    }
}

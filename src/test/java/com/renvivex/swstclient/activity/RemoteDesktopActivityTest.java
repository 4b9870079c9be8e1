package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.display.RemoteAnswers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoteDesktopActivityTest {
    private DisplayLink link;
    private ActivityController<RemoteDesktopActivity> controller;

    @Before
    public void setUp() throws Exception {
        RemoteAnswers.desktopResult = 1;
        link = new DisplayLink();
    }

    @After
    public void tearDown() throws Exception {
        if (!controller.get().isFinishing()) {
            controller.get().finish();
        }
        ShadowLooper.idleMainLooper();
        link.close();
    }

    /**
     * 4/1 out, 4/101 with a video port, frames read, the first one starts control (3/1); a tap and a
     * drag reach the UDP port in desktop coordinates, typing and delete go out as 3/3 and 3/4, quit
     * sends 3/2 and 4/3.
     */
    @Test
    public void desktopShowsAndTouchesGoToTheDisplay() throws Exception {
        controller = Robolectric.buildActivity(RemoteDesktopActivity.class).setup();
        final View root = controller.get().findViewById(R.id.remote_screen_connecting_view);
        DisplayLink.await(() -> link.logged("<- 4/1 ", "WindowSize") && link.logged("-> 4/101", "resultType=1"));
        DisplayLink.await(() -> link.logged("video sent 4 frames") && root.getVisibility() == View.GONE);
        DisplayLink.await(() -> link.logged("<- 3/1 ", "requestType=2") && link.logged("-> 3/101"));

        // The host hands the TextureView its surface: the picture is 1000 x 500 on the phone.
        TextureView picture = (TextureView) controller.get().findViewById(R.id.textureView);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 500);
        DisplayLink.await(() -> {
            touch(picture, MotionEvent.ACTION_DOWN, 250, 100);
            touch(picture, MotionEvent.ACTION_UP, 250, 100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            return link.logged("udp <- 3/26 ", "x=16383.0", "y=13107.0", "enable=1");
        });

        touch(picture, MotionEvent.ACTION_DOWN, 100, 250);
        touch(picture, MotionEvent.ACTION_MOVE, 300, 250);
        touch(picture, MotionEvent.ACTION_MOVE, 500, 250);
        touch(picture, MotionEvent.ACTION_UP, 500, 250);
        DisplayLink.await(() -> link.logged("udp <- 3/21 ", "x=6553.0", "y=32767.0")
                && link.logged("udp <- 3/25 ", "x=32767.0") && link.logged("udp <- 3/22 ", "x=32767.0"));

        ((ViewGroup) controller.get().findViewById(R.id.remote_screen_tools_views)).getChildAt(0).performClick();
        final EditText keyboard = (EditText) controller.get().findViewById(R.id.screen_keyboard_view);
        DisplayLink.await(() -> keyboard.getVisibility() == View.VISIBLE);
        keyboard.setText("hi");
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        DisplayLink.await(() -> link.logged("<- 3/3 ", "content=hi") && link.logged("<- 3/4 "));

        controller.get().findViewById(R.id.controlled_quit_button).performClick();
        DisplayLink.await(() -> controller.get().isFinishing() && link.logged("<- 3/2 ") && link.logged("<- 4/3 "));
    }

    /** No answer within 10 s: the display is told to stop (4/3) and the timeout dialog offers a retry. */
    @Test
    public void silentDisplayTimesOut() throws Exception {
        RemoteAnswers.desktopResult = 0;
        controller = Robolectric.buildActivity(RemoteDesktopActivity.class).setup();
        DisplayLink.await(() -> link.logged("<- 4/1 "));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        DisplayLink.await(() -> link.logged("<- 4/3 ") && ShadowDialog.getLatestDialog() != null
                && messageOf(ShadowDialog.getLatestDialog()).startsWith(controller.get().getString(R.string.desktop_timeout)));
    }

    /** A denial (-102) shows the refusal; confirming it closes the screen. */
    @Test
    public void deniedDesktopShowsTheRefusal() throws Exception {
        RemoteAnswers.desktopResult = -102;
        controller = Robolectric.buildActivity(RemoteDesktopActivity.class).setup();
        DisplayLink.await(() -> link.logged("-> 4/101", "resultType=-102") && ShadowDialog.getLatestDialog() != null
                && controller.get().getString(R.string.upload_denied).equals(messageOf(ShadowDialog.getLatestDialog())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    private static String messageOf(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

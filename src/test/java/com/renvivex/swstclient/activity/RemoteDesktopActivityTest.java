package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.action.RemoteDesktopHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.display.RemoteAnswers;

/** The grid's desktop entry against the display stand-in, which answers 4/1 with desktopResult. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopActivityTest {
    private ConnectedApp app;
    private RemoteDesktopActivity desktop;

    @Before
    public void setUp() throws Exception {
        RemoteAnswers.desktopResult = 1;
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        if (desktop != null && !desktop.isFinishing()) {
            desktop.finish();
        }
        ConnectedApp.idle();
        app.close();
    }

    /**
     * 4/1 out, 4/101 with a video port, frames read, the first one starts control (3/1); taps, a
     * double tap, a long press, a drag and a cancelled drag reach the UDP port in desktop
     * coordinates, typing and delete go out as 3/3 and 3/4, quit sends 3/2 and 4/3.
     */
    @Test
    public void desktopShowsAndTouchesGoToTheDisplay() throws Exception {
        open();
        View connecting = desktop.findViewById(R.id.remote_screen_connecting_view);
        ConnectedApp.await(() -> app.logged("<- 4/1 ", "WindowSize") && app.logged("-> 4/101", "resultType=1"));
        ConnectedApp.await(() -> app.logged("video sent 4 frames") && connecting.getVisibility() == View.GONE);
        ConnectedApp.await(() -> app.logged("<- 3/1 ", "requestType=2") && app.logged("-> 3/101"));

        // The host hands the TextureView its surface: the picture is 1000 x 500 on the phone.
        TextureView picture = desktop.findViewById(R.id.textureView);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 500);
        ConnectedApp.await(() -> {
            tap(picture, 250, 100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            return app.logged("udp <- 3/26 ", "x=16383.0", "y=13107.0", "enable=1");
        });
        tap(picture, 500, 250);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(picture, 500, 250);
        touch(picture, MotionEvent.ACTION_DOWN, 750, 250);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(picture, MotionEvent.ACTION_MOVE, 850, 250);
        touch(picture, MotionEvent.ACTION_UP, 850, 250);
        ConnectedApp.await(() -> app.logged("udp <- 3/28 ", "x=32767.0", "y=32767.0")
                && app.logged("udp <- 3/27 ", "x=49151.0"));

        touch(picture, MotionEvent.ACTION_DOWN, 100, 250);
        touch(picture, MotionEvent.ACTION_MOVE, 300, 250);
        touch(picture, MotionEvent.ACTION_MOVE, 500, 250);
        touch(picture, MotionEvent.ACTION_UP, 500, 250);
        ConnectedApp.await(() -> app.logged("udp <- 3/21 ", "x=6553.0", "y=32767.0")
                && app.logged("udp <- 3/25 ", "x=32767.0") && app.logged("udp <- 3/22 ", "x=32767.0"));
        // The long press sent a right click, so its move and lift press no left button.
        assertFalse(app.logged("udp <- 3/25 ", "x=55704.0") || app.logged("udp <- 3/22 ", "x=55704.0"));
        // A drag the system cancels lets the left button go too.
        touch(picture, MotionEvent.ACTION_DOWN, 100, 250);
        touch(picture, MotionEvent.ACTION_MOVE, 300, 250);
        touch(picture, MotionEvent.ACTION_CANCEL, 700, 250);
        ConnectedApp.await(() -> app.logged("udp <- 3/22 ", "x=45874.0"));

        ((ViewGroup) desktop.findViewById(R.id.remote_screen_tools_views)).getChildAt(0).performClick();
        EditText keyboard = desktop.findViewById(R.id.screen_keyboard_view);
        ConnectedApp.await(() -> keyboard.getVisibility() == View.VISIBLE);
        keyboard.setText("hi");
        assertTrue(desktop.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        ConnectedApp.await(() -> app.logged("<- 3/3 ", "content=hi") && app.logged("<- 3/4 "));

        desktop.findViewById(R.id.controlled_quit_button).performClick();
        ConnectedApp.await(() -> desktop.isFinishing() && app.logged("<- 3/2 ") && app.logged("<- 4/3 "));
    }

    /** No answer within 10 s: the display is told to stop (4/3) and the timeout dialog offers a retry. */
    @Test
    public void silentDisplayTimesOut() throws Exception {
        RemoteAnswers.desktopResult = 0;
        open();
        ConnectedApp.await(() -> app.logged("<- 4/1 "));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        ConnectedApp.await(() -> app.logged("<- 4/3 ") && ShadowDialog.getLatestDialog() != null
                && messageOf(ShadowDialog.getLatestDialog()).startsWith(desktop.getString(R.string.desktop_timeout)));
    }

    /** A stop before the answer (as a failed video link posts) clears the wait: no timeout follows. */
    @Test
    public void stoppedRequestDoesNotTimeOut() throws Exception {
        RemoteAnswers.desktopResult = 0;
        open();
        ConnectedApp.await(() -> app.logged("<- 4/1 "));

        EventBus.getInstance().post(new EventMessage(RemoteDesktopHandler.STOP_REQUEST));
        ConnectedApp.await(() -> app.logged("<- 4/3 "));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        ConnectedApp.idle();
        assertFalse(messageOf(ShadowDialog.getLatestDialog()).startsWith(desktop.getString(R.string.desktop_timeout)));
    }

    /** A denial (-102) shows the refusal; confirming it closes the screen. */
    @Test
    public void deniedDesktopShowsTheRefusal() throws Exception {
        RemoteAnswers.desktopResult = -102;
        open();
        ConnectedApp.await(() -> app.logged("-> 4/101", "resultType=-102") && ShadowDialog.getLatestDialog() != null
                && desktop.getString(R.string.upload_denied).equals(messageOf(ShadowDialog.getLatestDialog())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConnectedApp.idle();
        assertTrue(desktop.isFinishing());
    }

    /** The display closing the desktop (4/103) ends the screen without telling it to stop. */
    @Test
    public void displayClosesTheDesktop() throws Exception {
        open();
        ConnectedApp.await(() -> app.logged("-> 3/101"));

        app.command("close-desktop");
        ConnectedApp.await(desktop::isFinishing);
        Thread.sleep(300);
        assertFalse(app.logged("<- 4/3 "));
    }

    private void open() throws Exception {
        Intent intent = app.connect().open("desktop_entrance");
        assertEquals(RemoteDesktopActivity.class.getName(), intent.getComponent().getClassName());
        desktop = Robolectric.buildActivity(RemoteDesktopActivity.class, intent).setup().get();
    }

    private static String messageOf(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

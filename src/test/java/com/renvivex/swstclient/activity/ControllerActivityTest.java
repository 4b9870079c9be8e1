/*
 * Walks the controller screen in one test against a connected app. It opens the screen from the
 * grid and picks the touch pad in the gallery. It then sends synthetic touch sequences to the pad,
 * the keys and the scroller, and rebuilds the pad fragment's view. Next it switches to the key pad
 * through the title's popup list, presses its controls, leaves with back and finally hands the
 * result to the main screen to check the stored pattern. setUp does not connect; the test calls
 * connect itself, and every touch goes through the touch helper's dispatchTouchEvent.
 */
package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.ConnectedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The grid's controller entry: 3/1 with the plain mode; the touch pad picked in the gallery
     * sends its keys, a tap, a drag and a scroll (3/21-26, 3/29); the key pad picked in the title's
     * list sends volume, d-pad and menu (3/62, 3/61, 3/63); back sends 3/2 and the grid keeps the
     * pattern for next time.
     */
    @Test
    public void touchPadAndKeysGoToTheDisplay() throws Exception {
        Intent intent = app.connect().open("controller_entrance");
        Activity activity = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
        // Both the outgoing 3/1 with requestType=1 and the incoming 3/101 must be logged before
        // the layout is picked.
        ConnectedApp.await(() -> app.logged("<- 3/1 ", "requestType=1") && app.logged("-> 3/101"));

        // The gallery's first child holds the layout pages; page 0 is clicked to pick the touch
        // pad.
        ViewGroup pages = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.controller_gallery)).getChildAt(0);
        pages.getChildAt(0).performClick();
        ConnectedApp.idle();
        // The gallery keeps a preview of the same layout; the live one is in the content.
        View content = activity.findViewById(R.id.controller_content);
        View pad = content.findViewById(R.id.controller_touchPad_imageView);
        // The tap sits inside await's condition, so it is sent again on each poll until a 3/26
        // with enable=0 is logged; the test never relies on a single tap being logged.
        ConnectedApp.await(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
            touch(pad, MotionEvent.ACTION_MOVE, 52, 51);
            touch(pad, MotionEvent.ACTION_UP, 52, 51);
            return app.logged("udp <- 3/26 ", "enable=0");
        });
        View leftKey = content.findViewById(R.id.controller_leftKey_textView);
        touch(leftKey, MotionEvent.ACTION_DOWN, 5, 5);
        touch(leftKey, MotionEvent.ACTION_UP, 5, 5);
        // A drag of 100 px to the right, from (50,50) to (150,50).
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 50);
        touch(pad, MotionEvent.ACTION_UP, 150, 50);
        View scroller = content.findViewById(R.id.controller_scroller_imageView);
        // The scroller gets a 100 px downward drag, from (5,50) to (5,150).
        touch(scroller, MotionEvent.ACTION_DOWN, 5, 50);
        touch(scroller, MotionEvent.ACTION_MOVE, 5, 150);
        touch(scroller, MotionEvent.ACTION_UP, 5, 150);
        ConnectedApp.await(() -> app.logged("udp <- 3/21 ") && app.logged("udp <- 3/22 ")
                && app.logged("udp <- 3/25 ", "enable=0") && app.logged("udp <- 3/29 ", "enable=1"));
        // The pad's view made again on the same fragment (detached, then attached) measures again.
        Fragment touchPad = activity.getFragmentManager().findFragmentById(R.id.controller_content);
        // commitNow runs the detach and attach at once, so the idle() after them sees the rebuilt
        // view.
        activity.getFragmentManager().beginTransaction().detach(touchPad).commitNow();
        activity.getFragmentManager().beginTransaction().attach(touchPad).commitNow();
        ConnectedApp.idle();

        activity.findViewById(R.id.title_textView).performClick();
        ListView patterns = activity.findViewById(R.id.controller_popup_listView);
        // The list is not laid out, so the row view for position 1 is taken from the adapter and
        // passed with position 1 and id 1.
        patterns.performItemClick(patterns.getAdapter().getView(1, null, patterns), 1, 1);
        ConnectedApp.idle();
        activity.findViewById(R.id.controller_volume_increase_imageView).performClick();
        // The up key only gets ACTION_DOWN; the wait below looks for direction=2.
        touch(activity.findViewById(R.id.controller_upKey_imageView), MotionEvent.ACTION_DOWN, 10, 10);
        activity.findViewById(R.id.controller_menu_imageView).performClick();
        ConnectedApp.await(() -> app.logged("udp <- 3/62 ", "increment=1")
                && app.logged("udp <- 3/61 ", "direction=2") && app.logged("udp <- 3/63 ", "function=1"));

        activity.findViewById(R.id.back_imageView).performClick();
        ConnectedApp.await(() -> app.logged("<- 3/2 "));
        // Robolectric does not deliver activity results by itself, so the controller's result code
        // and intent are handed to main, after which AppConfig holds pattern 2.
        shadowOf(app.main).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(2, AppConfig.getControllerPattern());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

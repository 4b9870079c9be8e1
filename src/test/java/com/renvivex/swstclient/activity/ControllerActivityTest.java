package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.easiair.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ControllerActivityTest {
    private DisplayLink link;
    private ActivityController<ControllerActivity> controller;

    @Before
    public void setUp() throws Exception {
        link = new DisplayLink();
    }

    @After
    public void tearDown() throws Exception {
        controller.get().finish();
        ShadowLooper.idleMainLooper();
        link.close();
    }

    /** Keys: 3/1 with the mode, then volume, d-pad and menu go out over UDP as 3/62, 3/61, 3/63; back sends 3/2. */
    @Test
    public void keysGoToTheDisplay() throws Exception {
        controller = start(2, 3);
        DisplayLink.await(() -> link.logged("<- 3/1 ", "requestType=3") && link.logged("-> 3/101"));
        final Activity activity = controller.get();

        DisplayLink.await(() -> {
            activity.findViewById(R.id.controller_volume_increase_imageView).performClick();
            return link.logged("udp <- 3/62 ", "increment=1");
        });
        touch(activity.findViewById(R.id.controller_upKey_imageView), MotionEvent.ACTION_DOWN, 10, 10);
        activity.findViewById(R.id.controller_menu_imageView).performClick();
        DisplayLink.await(() -> link.logged("udp <- 3/61 ", "direction=2") && link.logged("udp <- 3/63 ", "function=1"));

        activity.findViewById(R.id.back_imageView).performClick();
        DisplayLink.await(() -> link.logged("<- 3/2 "));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("key_pattern", 0));
    }

    /** Touch pad: a tap is a left click (3/26), a drag a relative move (3/25); the scroller scrolls (3/29). */
    @Test
    public void touchPadGoesToTheDisplay() throws Exception {
        controller = start(1, 1);
        DisplayLink.await(() -> link.logged("-> 3/101"));
        // The pattern gallery holds a preview of the same layout; the live one is in the content.
        View content = controller.get().findViewById(R.id.controller_content);
        final View pad = content.findViewById(R.id.controller_touchPad_imageView);

        DisplayLink.await(() -> {
            touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
            touch(pad, MotionEvent.ACTION_UP, 50, 50);
            return link.logged("udp <- 3/26 ", "enable=0");
        });
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 50);
        touch(pad, MotionEvent.ACTION_UP, 150, 50);
        View scroller = content.findViewById(R.id.controller_scroller_imageView);
        touch(scroller, MotionEvent.ACTION_DOWN, 5, 50);
        touch(scroller, MotionEvent.ACTION_MOVE, 5, 150);
        touch(scroller, MotionEvent.ACTION_UP, 5, 150);
        DisplayLink.await(() -> link.logged("udp <- 3/25 ", "enable=0") && link.logged("udp <- 3/29 ", "enable=1"));
    }

    private static ActivityController<ControllerActivity> start(int pattern, int mode) {
        Intent intent = new Intent().putExtra("key_pattern", pattern).putExtra("key_mode", mode);
        ActivityController<ControllerActivity> controller = Robolectric.buildActivity(ControllerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

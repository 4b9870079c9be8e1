/*
 * Checks DesktopCastManager against a real DesktopCastActivity: the first start launches the
 * screen, a second start while it runs launches nothing, stop finishes it, and destroying it
 * clears the started flag. CastEventKeys is registered on the event bus before the manager is
 * used.
 */
package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvivex.easiair.protocol.screencast.ScreenCastMessage;
import com.renvivex.framework.event.EventBus;
import com.renvivex.swstclient.action.CastEventKeys;
import com.renvivex.swstclient.manager.DesktopCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The desktop cast as the main screen runs it: DesktopCastManager opens the screen and stops it. */
@RunWith(RobolectricTestRunner.class)
public class DesktopCastActivityTest {

    @Test
    public void managerOpensTheCastScreenOnceAndItsStopClosesIt() throws Exception {
        EventBus.getInstance().register(CastEventKeys.class);
        Application app = RuntimeEnvironment.getApplication();
        DesktopCastManager manager = DesktopCastManager.getInstance();

        manager.startDesktopCastActivity(app, new ScreenCastMessage());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DesktopCastActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DesktopCastActivity> controller =
                Robolectric.buildActivity(DesktopCastActivity.class, started).setup();
        // isStarted is checked only after setup() has built the activity from the started intent.
        assertTrue(manager.isStarted());
        manager.startDesktopCastActivity(app, new ScreenCastMessage());
        // A null next intent means the second call started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        manager.stopDesktopCastActivity();
        // Stop takes effect only after main-looper work, so the loop sleeps 20 ms and idles the
        // looper until the screen finishes or 5 seconds pass; the assertion after the loop reports
        // a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(controller.get().isFinishing());
        // The started flag is expected to clear only once the activity is destroyed, not when it
        // merely finishes.
        controller.destroy();
        assertFalse(manager.isStarted());
    }
}

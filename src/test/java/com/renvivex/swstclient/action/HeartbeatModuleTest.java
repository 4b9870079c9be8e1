/*
 * Drives HeartbeatModule through the shared EventBus: a heartbeat starts the watch, the
 * Robolectric system clock is moved forward, and a listener records any
 * ClientActions.actionConnectionLost that follows. Both classes are registered before each test.
 * After each test they are unregistered and the listener removed, so nothing stays on the bus
 * between tests.
 */
package com.renvivex.swstclient.action;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Twenty seconds without a heartbeat from the display end the session as lost. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatModuleTest {

    /**
     * A thread-safe list, because the listener may be called on the bus worker while the test
     * thread reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        EventBus.getInstance().register(HeartbeatModule.class);
        EventBus.getInstance().register(ClientActions.class);
        EventBus.getInstance().addListener(this, (message, args) -> heard.add(message.getAction()),
                ClientActions.actionConnectionLost);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().removeListener(this, ClientActions.actionConnectionLost);
        EventBus.getInstance().unregister(ClientActions.class);
        EventBus.getInstance().unregister(HeartbeatModule.class);
    }

    /** Lets the bus worker and the module's timer thread run, then the main looper. */
    private void settle() throws InterruptedException {
        // Ten rounds of 50 ms give the real threads half a second, and each round idles the main
        // looper for what they posted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void silenceAfterAHeartbeatIsReportedAsLostConnection() throws Exception {
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_HEARTBEAT_RECEIVE));
        settle();
        // 19 s is under the 20 s limit, so nothing may be heard yet; the further 2 s below bring
        // the silence to 21 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(19));
        settle();
        assertTrue(heard.isEmpty());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        settle();
        assertTrue(heard.contains(ClientActions.actionConnectionLost));
    }

    @Test
    public void lockedHeartbeatSwallowsTheTimeout() throws Exception {
        // The lock goes out ahead of the heartbeat, and the same 21 s that ends the session in the
        // test above then leaves heard empty.
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT), true);
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_HEARTBEAT_RECEIVE));
        settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        settle();
        assertTrue(heard.isEmpty());
    }
}

/*
 * Builds a MirroringController on a ScreenMirroringView and records what it asks for through its
 * callback and what it posts on the event bus. Bus events are turned into short strings and
 * drained by next(), which keeps idling the main looper until one arrives or five seconds pass.
 * Setup registers the handler and then the listener, and teardown stops the controller and removes
 * them in reverse order.
 */
package com.renvivex.swstclient.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ScreenShareHandler;
import com.renvivex.swstclient.view.ScreenMirroringView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The mirror button's states and a stream that cannot start. */
@RunWith(RobolectricTestRunner.class)
public class MirroringControllerTest {
    /**
     * Only the server-exit action is listened for, so other actions never reach the queue.
     */
    private static final String[] ACTIONS = {ScreenShareHandler.ACTION_SERVER_EXIT};
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Keeps the action's text after its last dot plus the arguments. An action ending in
     * .action_server_exit with the single argument -1 becomes action_server_exit[-1].
     */
    private final EventListener listener = (message, args) ->
            events.add(message.getAction().substring(message.getAction().lastIndexOf('.') + 1) + Arrays.toString(args));
    private final List<String> requests = new ArrayList<>();
    private MirroringController controller;
    private ScreenMirroringView view;

    @Before
    public void setUp() {
        EventBus.getInstance().register(ScreenShareHandler.class);
        EventBus.getInstance().addListener(this, listener, ACTIONS);
        view = new ScreenMirroringView(RuntimeEnvironment.getApplication(), null);
        controller = new MirroringController(view);
        controller.setCallback(new MirroringController.MirroringCallback() {
            @Override
            public void onStartRequest(boolean auth) {
                requests.add("start " + auth);
            }

            @Override
            public void onRetryRequest() {
                requests.add("retry");
            }
        });
    }

    @After
    public void tearDown() {
        controller.stop();
        EventBus.getInstance().removeListener(this, ACTIONS);
        EventBus.getInstance().unregister(ScreenShareHandler.class);
    }

    @Test
    public void streamThatCannotStartEndsTheShareAsAnExit() throws Exception {
        // With no media projection the stream cannot start, and the controller must post a server
        // exit carrying -1.
        controller.setMediaProjection(null);

        controller.startStreaming();

        assertEquals("action_server_exit[-1]", next());
    }

    @Test
    public void buttonStartsWhenIdleAndRetriesAfterAFailure() {
        // Traced: a click while idle gives "start false"; after showMirroring a click gives
        // "retry"; after onConnectFailed a click gives "start false" again.
        view.performClick();
        controller.showMirroring();
        view.performClick();
        controller.onConnectFailed();
        view.performClick();

        assertEquals(Arrays.asList("start false", "retry", "start false"), requests);
    }

    /**
     * Sleeps and idles the main looper in turn, in case the event is delivered through that
     * looper. The assertion fails the test once five seconds pass with nothing queued.
     */
    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return events.poll();
    }
}

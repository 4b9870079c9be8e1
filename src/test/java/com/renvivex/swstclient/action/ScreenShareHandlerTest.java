package com.renvivex.swstclient.action;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.StreamUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;
import stubs.display.ScreenAnswers;

/** Mirroring's requests and answers (type 6) against the display stand-in over the command link. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareHandlerTest {
    private static final String[] ACTIONS = {ScreenShareHandler.ACTION_RESPONSE_SUCCESS,
            ScreenShareHandler.ACTION_CONNECT_SUCCESS, ScreenShareHandler.ACTION_SERVER_DENY,
            ScreenShareHandler.ACTION_RESPONSE_OUT_OF_RANGE, ScreenShareHandler.ACTION_RESPONSE_FAILURE,
            ScreenShareHandler.ACTION_CHANGE_RESOLUTION, ScreenShareHandler.ACTION_SERVER_EXIT,
            ScreenShareHandler.ACTION_SERVER_ASK_SCREEN};

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private final EventListener listener = (message, args) ->
            events.add(message.getAction().substring(message.getAction().lastIndexOf('.') + 1) + Arrays.toString(args));
    private DisplayStandIn display;

    @Before
    public void connect() throws Exception {
        display = new DisplayStandIn(0);
        display.on(6, 3, (phone, m) -> received.add(m));
        display.on(6, 4, (phone, m) -> received.add(m));
        display.start();
        EventBus.getInstance().register(ScreenShareHandler.class);
        EventBus.getInstance().addListener(this, listener, ACTIONS);
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
    }

    @After
    public void close() throws Exception {
        EventBus.getInstance().removeListener(this, ACTIONS);
        EventBus.getInstance().unregister(ScreenShareHandler.class);
        CommandClient.getInstance().destroy();
        display.close();
    }

    @Test
    public void acceptedShareConnectsTheVideoLinkAndFramesReachTheDisplay() throws Exception {
        EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_START), 0);

        assertEquals("action_response_success[]", next());
        assertEquals("action_connect_success[]", next());
        Message direction = received.poll(5, SECONDS);
        assertEquals(4, direction.getCommandId());
        assertEquals(1, (int) ReflectionHelpers.getField(direction, "orientation"));
        assertEquals(ScreenUtils.getScreenWidth(), (int) ReflectionHelpers.getField(direction, "screenWidth"));
        assertEquals(ScreenUtils.getScreenHeight(), (int) ReflectionHelpers.getField(direction, "screenHeight"));

        StreamUtils.sendSpsAndPps("test", new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, 12);
        StreamUtils.sendFrame(1, new byte[]{0, 0, 0, 1, 0x65, 5}, 6);
        waitFor(() -> ScreenAnswers.FRAMES.get(6) == 1);
        assertEquals(2, ScreenAnswers.CONFIGS.get(6));
    }

    @Test
    public void refusalsReachTheScreenWithoutAVideoLink() throws Exception {
        int[] results = {-102, -101, -100, -7};
        String[] expected = {"action_server_deny[]", "action_response_out_of_range[]",
                "action_response_failure[]", "action_response_failure[no room]"};
        for (int i = 0; i < results.length; i++) {
            int result = results[i];
            display.on(6, 2, (phone, request) -> {
                ScreenShareResponse response = DisplayStandIn.reply(new ScreenShareResponse(), request, 102);
                ReflectionHelpers.setField(response, "resultType", result);
                ReflectionHelpers.setField(response, "failReason", "no room");
                phone.send(response);
            });
            EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_START), 0);

            assertEquals(expected[i], next());
            assertFalse(VideoClient.getInstance().isConnected());
        }
    }

    @Test
    public void displayCommandsReachTheScreenAndStopGoesOut() throws Exception {
        display.commandLoop(new ByteArrayInputStream("mirror-size 1280 720\nmirror-exit 2\nmirror-ask\n".getBytes()));

        assertEquals("action_change_resolution[1280, 720]", next());
        assertEquals("action_server_exit[2]", next());
        assertEquals("action_server_ask_screen[]", next());

        EventBus.getInstance().post(new EventMessage(ScreenShareHandler.ACTION_EXIT));
        assertEquals(3, received.poll(5, SECONDS).getCommandId());
    }

    private String next() throws InterruptedException {
        waitFor(() -> !events.isEmpty());
        return events.poll();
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

package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.display.DisplayStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AvControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object[]> received = new CopyOnWriteArrayList<>();
    private DisplayStandIn display;
    private LocalFileServer server;

    @Before
    public void connect() throws Exception {
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        EventBus.getInstance().register(AvController.class);
        EventBus.getInstance().addListener(this, (event, args) -> received.add(new Object[]{event.getAction(), args}),
                AvController.ACTION_AV_TRANSMISSION, AvController.ACTION_AV_PLAY, AvController.ACTION_GET_PLAY_TIME);
        server = TrackerManager.getInstance().getOrCreateTracker("AVActivity/server");
        await(CommandClient.getInstance()::isConnected);
    }

    @After
    public void disconnect() throws Exception {
        EventBus.getInstance().unregister(AvController.class);
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void offeredVideoIsFetchedThenPlaysAndReportsPlayTime() throws Exception {
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[200_000]);
        server.addFile(clip.getAbsolutePath(), clip.getName(), 1);
        server.start();

        post(AvController.ACTION_AV_TRANSMISSION, server.getPort(), clip.getAbsolutePath().substring(1), 1);

        await(() -> find(AvController.ACTION_GET_PLAY_TIME) != null);
        assertArrayEquals(new Object[]{AvController.SUCCESS_RESULT}, find(AvController.ACTION_AV_TRANSMISSION));
        assertArrayEquals(new Object[]{AvController.SUCCESS_RESULT}, find(AvController.ACTION_AV_PLAY));
        assertTrue((int) find(AvController.ACTION_GET_PLAY_TIME)[0] >= 1000);
    }

    @Test
    public void fileTheServerDoesNotOfferFailsWithDisplaysCode() throws Exception {
        File clip = folder.newFile("gone.mp4");
        server.start();

        post(AvController.ACTION_AV_TRANSMISSION, server.getPort(), clip.getAbsolutePath().substring(1), 1);

        await(() -> find(AvController.ACTION_AV_TRANSMISSION) != null);
        assertArrayEquals(new Object[]{AvController.FAILED_RESULT, -100}, find(AvController.ACTION_AV_TRANSMISSION));
        assertEquals(null, find(AvController.ACTION_AV_PLAY));
    }

    private static void post(String action, Object... args) {
        EventBus.getInstance().post(new EventMessage(action), args);
    }

    private Object[] find(String action) {
        for (Object[] entry : received) {
            if (entry[0].equals(action)) {
                return (Object[]) entry[1];
            }
        }
        return null;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

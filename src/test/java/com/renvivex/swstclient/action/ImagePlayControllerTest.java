package com.renvivex.swstclient.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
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
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.display.DisplayStandIn;
import stubs.display.PhotoAnswers;

/** One photo on the display stand-in: 9/1 out, the display fetches it from the phone, 101/103 back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImagePlayControllerTest {
    private static final String[] ACTIONS = {ImagePlayController.actionPlay, ImagePlayController.actionResponseSuccess,
            ImagePlayController.actionResponseFailure, ImagePlayController.actionResponseOutOfRange,
            ImagePlayController.actionServerDeny, ImagePlayController.actionGetUploadSuccess,
            ImagePlayController.actionGetUploadFail, ImagePlayController.actionGetServerScale};

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private final List<Object[]> events = new ArrayList<>();
    private final EventListener listener = (message, args) -> events.add(new Object[]{message.getAction(), args});
    private DisplayStandIn display;
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        PhotoAnswers.playAnswer = 1;
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        long deadline = System.currentTimeMillis() + 5000;
        while (!CommandClient.getInstance().isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        EventBus.getInstance().addListener(this, listener, ACTIONS);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), ImagePlayController.class);
        server = TrackerManager.getInstance().getOrCreateTracker("test/server");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getInstance().removeListener(this, ACTIONS);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_REMOVE), ImagePlayController.class);
        TrackerManager.getInstance().removeTracker("test/server");
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void displayFetchesTheOfferedPhotoAndReportsItShown() throws Exception {
        String uri = offer("a.jpg");

        int sequence = play(uri);

        await(ImagePlayController.actionResponseSuccess);
        Object[] loaded = await(ImagePlayController.actionGetUploadSuccess);
        assertEquals(uri, loaded[0]);
        assertEquals(sequence, loaded[2]);
    }

    @Test
    public void photoTheDisplayCannotFetchFails() throws Exception {
        File missing = disk.newFile("missing.jpg");
        String uri = missing.getAbsolutePath().substring(1);

        int sequence = play(uri);

        assertEquals(sequence, await(ImagePlayController.actionResponseFailure)[0]);
        assertEquals(uri, await(ImagePlayController.actionGetUploadFail)[0]);
    }

    @Test
    public void fullAndRefusingDisplaysAnswerWithoutShowing() throws Exception {
        String uri = offer("b.jpg");
        PhotoAnswers.playAnswer = -101;
        play(uri);
        await(ImagePlayController.actionResponseOutOfRange);

        PhotoAnswers.playAnswer = -102;
        play(uri);
        await(ImagePlayController.actionServerDeny);
    }

    @Test
    public void zoomGoesToTheDisplayAndComesBack() throws Exception {
        String uri = offer("c.jpg");
        play(uri);
        await(ImagePlayController.actionGetUploadSuccess);

        EventBus.getInstance().post(new EventMessage(ImagePlayController.actionScale), 0.25, 0.5, 2.0);
        long deadline = System.currentTimeMillis() + 5000;
        while (PhotoAnswers.shownScale != 2.0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(2.0, PhotoAnswers.shownScale, 0);

        ImageScaleBase zoom = DisplayStandIn.header(new ImageScaleBase(), 9, 104, 0);
        zoom.setCenterX(0.75);
        zoom.setCenterY(0.5);
        zoom.setScale(3.0);
        zoom.setImageId(uri);
        display.broadcast(zoom);
        Object[] scale = await(ImagePlayController.actionGetServerScale);
        assertEquals(0.75, (Double) scale[0], 0);
        assertEquals(3.0, (Double) scale[2], 0);
    }

    private String offer(String name) throws Exception {
        File photo = disk.newFile(name);
        Files.write(photo.toPath(), name.getBytes());
        server.addFile(photo.getAbsolutePath(), name, 3);
        return photo.getAbsolutePath().substring(1);
    }

    /** Shows the photo as PhotoActivity does and returns the request's sequence. */
    private int play(String uri) throws InterruptedException {
        EventBus.getInstance().request(new EventMessage(ImagePlayController.actionPlay), listener,
                server.getPort(), uri, 0, 3.0);
        return (Integer) await(ImagePlayController.actionPlay)[0];
    }

    private Object[] await(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : new ArrayList<>(events)) {
                events.remove(event);
                if (event[0].equals(action)) {
                    return (Object[]) event[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }
}

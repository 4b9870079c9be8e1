package com.renvivex.swstclient.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.easiair.protocol.image.MultiImageLoadResponse;
import com.renvivex.easiair.protocol.image.MultiImageResponse;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.PhotoItem;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.display.DisplayStandIn;
import stubs.display.PhotoAnswers;

/** Several photos to the display stand-in: its allowed count (14/1), the upload (14/2) and a retry. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageUploadControllerTest {
    private static final String[] ACTIONS = {ImageUploadController.actionResponseUploadableSize,
            ImageUploadController.actionResponseStartUpload, ImageUploadController.actionResponseUpload};

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private final List<Object[]> events = new ArrayList<>();
    private final EventListener listener = (message, args) -> events.add(new Object[]{message.getAction(), args});
    private DisplayStandIn display;
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        long deadline = System.currentTimeMillis() + 5000;
        while (!CommandClient.getInstance().isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        EventBus.getInstance().addListener(this, listener, ACTIONS);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), ImageUploadController.class);
        server = TrackerManager.getInstance().getOrCreateTracker("test/server");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getInstance().removeListener(this, ACTIONS);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_REMOVE), ImageUploadController.class);
        TrackerManager.getInstance().removeTracker("test/server");
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void failedPhotosAreSentAgainWithinTheAllowedCount() throws Exception {
        PhotoAnswers.allowedPhotos = 2;
        assertEquals(2, allowed());
        PhotoItem a = photo("a.jpg");
        PhotoItem b = photo("b.jpg");
        server.addFile(a.getPath(), a.getName(), 3);

        MultiImageLoadResponse first = upload(Arrays.asList(a, b), 1);
        assertEquals(0, first.getResultType());
        assertEquals(1, first.getFailPictures().length);
        assertEquals(b.getPath().substring(1), first.getFailPictures()[0].getUri());

        server.addFile(b.getPath(), b.getName(), 3);
        MultiImageLoadResponse retry = upload(Collections.singletonList(b), 1);
        assertEquals(1, retry.getResultType());
        assertEquals(0, allowed());
    }

    @Test
    public void moreThanAllowedIsRefusedWithTheCount() throws Exception {
        PhotoAnswers.allowedPhotos = 1;
        EventBus.getInstance().post(new EventMessage(ImageUploadController.actionRequestStartUpload),
                server.getPort(), Arrays.asList(photo("c.jpg"), photo("d.jpg")));

        MultiImageResponse refused = (MultiImageResponse) await(ImageUploadController.actionResponseStartUpload)[0];
        assertEquals(-101, refused.getResultType());
        assertEquals(1, refused.getSupportCount());
    }

    private int allowed() throws InterruptedException {
        EventBus.getInstance().post(new EventMessage(ImageUploadController.actionRequestUploadableSize));
        return (Integer) await(ImageUploadController.actionResponseUploadableSize)[0];
    }

    private MultiImageLoadResponse upload(List<PhotoItem> photos, int accepted) throws InterruptedException {
        EventBus.getInstance().post(new EventMessage(ImageUploadController.actionRequestStartUpload),
                server.getPort(), photos);
        MultiImageResponse started = (MultiImageResponse) await(ImageUploadController.actionResponseStartUpload)[0];
        assertEquals(accepted, started.getResultType());
        return (MultiImageLoadResponse) await(ImageUploadController.actionResponseUpload)[0];
    }

    private PhotoItem photo(String name) throws Exception {
        File file = disk.newFile(name);
        Files.write(file.toPath(), name.getBytes());
        PhotoItem photo = new PhotoItem();
        photo.setPath(file.getAbsolutePath());
        photo.setName(name);
        return photo;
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

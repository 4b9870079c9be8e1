package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.transport.Md5Utils;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUploadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final LocalFileServer server = new LocalFileServer();
    private DisplayStandIn display;

    @Before
    public void connect() throws Exception {
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        EventBus.getInstance().register(FileUploadModule.class);
        EventBus.getInstance().addListener(this, (event, args) -> received.add(event.getAction()
                        + (args.length > 0 ? ":" + args[0] : "")),
                FileUploadModule.ACTION_SERVER_ACCEPT, FileUploadModule.ACTION_SUCCESS, FileUploadModule.ACTION_FAILURE);
        await(CommandClient.getInstance()::isConnected);
    }

    @After
    public void disconnect() throws Exception {
        EventBus.getInstance().unregister(FileUploadModule.class);
        CommandClient.getInstance().disconnect();
        display.close();
        server.reset();
    }

    @Test
    public void acceptedDocumentIsFetchedAndReportedSent() throws Exception {
        File document = offer("a.pdf");

        upload(document, Md5Utils.getFileMd5(document));

        await(() -> received.size() == 2);
        assertEquals(FileUploadModule.ACTION_SERVER_ACCEPT, received.get(0));
        assertEquals(FileUploadModule.ACTION_SUCCESS, received.get(1));
    }

    @Test
    public void documentChangedSinceOfferedFails() throws Exception {
        File document = offer("b.pdf");
        String md5 = Md5Utils.getFileMd5(document);
        Files.write(document.toPath(), new byte[]{1, 2, 3});

        upload(document, md5);

        await(() -> received.size() == 2);
        assertEquals(FileUploadModule.ACTION_FAILURE, received.get(1));
    }

    private File offer(String name) throws Exception {
        File document = folder.newFile(name);
        Files.write(document.toPath(), new byte[100_000]);
        server.addFile(document.getAbsolutePath(), name, 4);
        server.start();
        return document;
    }

    private void upload(File document, String md5) {
        EventBus.getInstance().post(new EventMessage(FileUploadModule.ACTION_REQUEST_UPLOAD),
                document.getAbsolutePath().substring(1), server.getPort(), 1, md5);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

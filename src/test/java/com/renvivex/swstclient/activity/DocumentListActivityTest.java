package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.media.MediaStoreFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.display.DisplayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DisplayStandIn display;

    @Before
    public void connect() throws Exception {
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        await(CommandClient.getInstance()::isConnected);
    }

    @After
    public void disconnect() throws Exception {
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void sentDocumentOpensTheControllerForDocuments() throws Exception {
        File pdf = folder.newFile("a.pdf");
        Files.write(pdf.toPath(), new byte[500_000]);
        MediaStoreFixture.install();
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Files.FileColumns.DATA, pdf.getAbsolutePath(),
                MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf",
                MediaStore.Files.FileColumns.SIZE, pdf.length(), MediaStore.Files.FileColumns.DATE_MODIFIED, 1L));
        DocumentListActivity screen = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        await(() -> screen.findViewById(R.id.item_document_name_textView) != null);

        ((View) screen.findViewById(R.id.item_document_name_textView).getParent()).performClick();

        await(screen::isFinishing);
        Intent controller = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
        assertEquals(3, controller.getIntExtra("key_mode", 0));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

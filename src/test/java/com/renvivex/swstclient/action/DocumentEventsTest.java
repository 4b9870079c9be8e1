/*
 * Checks that DocumentEvents reads documents from the MediaStore fixture and posts them in one
 * list on ACTION_LOAD_DOCUMENTS. The list is grouped by kind and newest first within a kind.
 */
package com.renvivex.swstclient.action;

import android.provider.MediaStore;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.media.MediaStoreFixture;
import com.renvivex.swstclient.model.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DocumentEventsTest {

    @Test
    public void documentsComeByKindNewestFirst() throws Exception {
        MediaStoreFixture.install();
        // Modified times 100, 300 and 200 give the expected order: the PDF first, then the two
        // Word files with 300 ahead of 100.
        file("/sdcard/old.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 100);
        file("/sdcard/new.doc", "application/msword", 300);
        file("/sdcard/a.pdf", "application/pdf", 200);
        final List<String> shown = new ArrayList<>();
        EventBus.getInstance().addListener(this, (event, args) -> {
            for (Object document : (List<?>) args[0]) {
                shown.add(((Document) document).getType() + " " + ((Document) document).getName());
            }
        }, DocumentEvents.ACTION_LOAD_DOCUMENTS);

        // ClassRegistry.ACTION_PUT with the class as argument puts DocumentEvents on the bus; it
        // is posted ahead of the load request that DocumentEvents answers.
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), DocumentEvents.class);
        EventBus.getInstance().post(new EventMessage(DocumentEvents.ACTION_LOAD_DOCUMENTS));
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper between sleeps so that work
        // posted to it runs.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(List.of("PDF a.pdf", "Word new.doc", "Word old.docx"), shown);
    }

    private static void file(String path, String mimeType, long modified) {
        // All rows get the same size, 1024 bytes, so size cannot affect the order.
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Files.FileColumns.DATA, path,
                MediaStore.Files.FileColumns.MIME_TYPE, mimeType, MediaStore.Files.FileColumns.SIZE, 1024L,
                MediaStore.Files.FileColumns.DATE_MODIFIED, modified));
    }
}

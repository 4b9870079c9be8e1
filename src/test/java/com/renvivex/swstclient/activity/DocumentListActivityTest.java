package com.renvivex.swstclient.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.media.MediaStoreFixture;
import com.renvivex.swstclient.transport.Md5Utils;
import com.renvivex.swstclient.view.RoundProgressBar2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document entrance of the grid: a document offered to the display stand-in, sent, failed or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectedApp app;
    private File pdf;
    private DocumentListActivity screen;

    @Before
    public void setUp() throws Exception {
        pdf = folder.newFile("a.pdf");
        // The content is all zeros; the 500,000 size is what the success test expects in the
        // fetched-bytes log line.
        Files.write(pdf.toPath(), new byte[500_000]);
        MediaStoreFixture.install();
        // The row carries the path, the PDF MIME type, the real file length and a modified date of
        // 1.
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Files.FileColumns.DATA, pdf.getAbsolutePath(),
                MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf",
                MediaStore.Files.FileColumns.SIZE, pdf.length(), MediaStore.Files.FileColumns.DATE_MODIFIED, 1L));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new ConnectedApp().connect();
        screen = Robolectric.buildActivity(DocumentListActivity.class, app.open("document_entrance")).setup().get();
        // The list fills in after setup, so the test waits for the first item's name view.
        await(() -> screen.findViewById(R.id.item_document_name_textView) != null);
    }

    @After
    public void tearDown() throws Exception {
        // The bus outlives each test: a screen left open would still take the next test's events.
        if (!screen.isFinishing()) {
            screen.finish();
        }
        app.close();
    }

    @Test
    public void sentDocumentOpensTheControllerForDocuments() throws Exception {
        ((View) screen.findViewById(R.id.item_document_name_textView).getParent()).performClick();

        // On success the screen finishes by itself, so isFinishing marks the end of the send.
        await(screen::isFinishing);
        // The outgoing 11/1 must carry the file's MD5 and its name.
        assertTrue(app.logged("11/1", "md5=" + Md5Utils.getFileMd5(pdf), "name=a.pdf"));
        assertTrue(app.logged("fetched 500000 bytes of " + pdf.getAbsolutePath(), "from the phone"));
        assertTrue(app.logged("11/103", "resultType=1"));
        assertTrue(app.logged("11/101", "resultType=1"));
        assertEquals(100, ((RoundProgressBar2) screen.findViewById(R.id.round_upload_progress_view)).getProgress());
        Intent controller = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
        // The controller is opened in mode 3, read from the key_mode extra, which defaults to 0 if
        // absent.
        assertEquals(3, controller.getIntExtra("key_mode", 0));
    }

    @Test
    public void documentTheDisplayCannotFetchFailsWithAToast() throws Exception {
        // The file is deleted after the list was loaded, so the row still shows but the display's
        // fetch fails; the result is resultType=-100, a toast, hidden progress and a screen that
        // stays open.
        pdf.delete();
        ((View) screen.findViewById(R.id.item_document_name_textView).getParent()).performClick();

        await(() -> screen.getString(R.string.screen_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.logged("11/101", "resultType=-100"));
        assertEquals(View.GONE, screen.findViewById(R.id.upload_progress_view).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelTellsTheDisplayAndHidesTheProgress() throws Exception {
        ((View) screen.findViewById(R.id.item_document_name_textView).getParent()).performClick();
        // The user cancels while the display fetches: the screen runs its queue up to the request only.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time until the outgoing 11/1 is logged. It sleeps 10 ms
        // when the queue is idle and 0 otherwise, and fails after 10 seconds. Stopping there
        // leaves later queued work unrun, so the cancel below lands while the fetch is still open.
        for (long end = System.currentTimeMillis() + 10000; !app.logged("<- 11/1"); Thread.sleep(main.isIdle() ? 10 : 0)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!main.isIdle()) {
                main.runOneTask();
            }
        }
        View progress = screen.findViewById(R.id.upload_progress_view);
        // At that point the upload progress is already visible.
        assertEquals(View.VISIBLE, progress.getVisibility());

        screen.findViewById(R.id.cancel_uploading_button).performClick();

        // The cancel must both log the outgoing 11/2 and hide the progress.
        await(() -> app.logged("<- 11/2") && progress.getVisibility() == View.GONE);
    }
}

/*
 * Exercises photo upload from the album screen over a connected app. Photos are written into a
 * temporary Camera folder after the media store is emptied, and the allowance the display reports
 * is set through PhotoAnswers. Progress is followed through dialogs and the app's log. One test
 * deletes a selected file before sending so its fetch fails, then restores it and retries. The
 * other confirms the alert the send opens. Teardown clears the image folder cache before closing
 * the app so cached entries do not carry over.
 */
package com.renvivex.swstclient.fragment;

import static com.renvivex.swstclient.ConnectedApp.await;
import static com.renvivex.swstclient.activity.PhotoListActivityTest.openAlbums;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.activity.PhotoListActivityTest;
import com.renvivex.swstclient.activity.PhotoListActivityTest.MediaStoreProvider;
import com.renvivex.swstclient.transport.ImageFolderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.display.PhotoAnswers;

/** Several photos sent to a display that takes them (function 14), reached from the function grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoChartFragmentTest {
    /**
     * The rule deletes the folder and its photos after each test.
     */
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private ConnectedApp app;
    private File album;

    @Before
    public void setUp() throws Exception {
        PhotoListActivityTest.emptyMediaStore();
        // With five photos allowed, the screen must show 5. After two successful sends the count
        // is awaited at 3.
        PhotoAnswers.allowedPhotos = 5;
        app = new ConnectedApp();
        album = disk.newFolder("Camera");
    }

    @After
    public void tearDown() throws Exception {
        ImageFolderManager.getInstance().clearCache();
        app.close();
    }

    @Test
    public void selectedPhotosAreSentAndAFailedOneIsRetried() throws Exception {
        File a = MediaStoreProvider.photo(album, "a.jpg");
        File b = MediaStoreProvider.photo(album, "b.jpg");
        PhotoListActivity activity = openAlbums(app.connect());
        TextView allowed = activity.findViewById(R.id.size_of_uploadable);
        GridView grid = activity.findViewById(R.id.photo_chart_gridView);
        // Waits for both photos in the grid and the allowance text, since neither need be ready
        // when the screen opens.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2
                && activity.getString(R.string.uploadable_size_of_photo, "5").equals(allowed.getText().toString()));

        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        TextView send = activity.findViewById(R.id.upload_photo);
        // Clicking the two cells selects them, so the send button must count 2 and be enabled.
        assertEquals(activity.getString(R.string.upload_photo_count, "2"), send.getText().toString());
        assertTrue(send.isEnabled());

        // The bytes of a are kept so the file can be restored for the retry. Deleting it makes its
        // fetch fail while b's still succeeds.
        byte[] kept = Files.readAllBytes(a.toPath());
        a.delete();
        send.performClick();
        assertTrue(dialogSays(activity.getString(R.string.upload_waiting)));
        // The failure dialog is recognised by its retry view and is found through ShadowDialog
        // rather than ShadowAlertDialog.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_retry) != null);
        // The request must count both photos even though only b was fetched.
        assertTrue(app.logged("<- 14/2", "pictureCount=2"));
        assertTrue(app.logged("fetched", b.getPath(), "bytes"));
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_photo_failure),
                ((TextView) failure.findViewById(R.id.dialog_message)).getText().toString());

        Files.write(a.toPath(), kept);
        failure.findViewById(R.id.dialog_retry).performClick();
        // Once a is restored, the retry must fetch it and the allowance must drop from 5 to 3.
        await(() -> app.logged("fetched", a.getPath(), "bytes") && PhotoAnswers.allowedPhotos == 3);
        // A new dialog must replace the failure one. Two seconds of main-looper time then let the
        // screen close.
        await(() -> ShadowDialog.getLatestDialog() != failure && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelWhileTheDisplayDecidesEndsTheUpload() throws Exception {
        MediaStoreProvider.photo(album, "c.jpg");
        PhotoListActivity activity = openAlbums(app.connect());
        GridView grid = activity.findViewById(R.id.photo_chart_gridView);
        TextView allowed = activity.findViewById(R.id.size_of_uploadable);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && activity.getString(R.string.uploadable_size_of_photo, "5").equals(allowed.getText().toString()));
        grid.getAdapter().getView(0, null, grid).performClick();

        activity.findViewById(R.id.upload_photo).performClick();
        // The positive button of the alert opened by the send must finish the screen, and the log
        // must then show 14/4 sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectedApp.idle();

        assertTrue(activity.isFinishing());
        await(() -> app.logged("<- 14/4"));
    }

    /**
     * Returns false when no alert exists or it is hidden, instead of failing on null.
     */
    private static boolean dialogSays(String message) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }
}

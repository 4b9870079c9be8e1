package com.renvivex.swstclient.fragment;

import static com.renvivex.swstclient.activity.PhotoListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.PhotoBrowserModuleTest;
import com.renvivex.swstclient.activity.PhotoListActivity;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.transport.ImageFolderManager;
import com.renvivex.swstclient.upload.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.display.DisplayStandIn;
import stubs.display.PhotoAnswers;

/** Several photos sent to a display that takes them (function 14), a failed one sent again. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotoChartFragmentTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private DisplayStandIn display;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PhotoBrowserModuleTest.MediaStoreProvider.class, "media");
        PhotoBrowserModuleTest.MediaStoreProvider.ROWS.clear();
        UploadManager.getInstance().setCapabilities(14);
        PhotoAnswers.allowedPhotos = 5;
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
    }

    @After
    public void tearDown() throws Exception {
        UploadManager.getInstance().setCapabilities();
        ImageFolderManager.getInstance().clearCache();
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void selectedPhotosAreSentAndAFailedOneIsRetried() throws Exception {
        File album = disk.newFolder("Camera");
        File a = photo(album, "a.jpg", 1);
        File b = photo(album, "b.jpg", 2);
        PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        TextView allowed = activity.findViewById(R.id.size_of_uploadable);
        GridView grid = activity.findViewById(R.id.photo_chart_gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        waitFor(() -> activity.getString(R.string.uploadable_size_of_photo, "5").equals(allowed.getText().toString()));

        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        TextView send = activity.findViewById(R.id.upload_photo);
        assertEquals(activity.getString(R.string.upload_photo_count, "2"), send.getText().toString());
        assertTrue(send.isEnabled());

        byte[] kept = Files.readAllBytes(a.toPath());
        a.delete();
        send.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_retry) != null);
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_photo_failure),
                ((TextView) failure.findViewById(R.id.dialog_message)).getText().toString());

        Files.write(a.toPath(), kept);
        failure.findViewById(R.id.dialog_retry).performClick();
        waitFor(() -> PhotoAnswers.allowedPhotos == 3);
        waitFor(() -> ShadowDialog.getLatestDialog() != failure && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    private File photo(File album, String name, int minute) throws Exception {
        File file = new File(album, name);
        Files.write(file.toPath(), name.getBytes());
        long time = 1_600_000_000_000L + minute * 60_000L;
        file.setLastModified(time);
        PhotoBrowserModuleTest.MediaStoreProvider.ROWS.add(new Object[]{file.getAbsolutePath(), time / 1000});
        return file;
    }
}

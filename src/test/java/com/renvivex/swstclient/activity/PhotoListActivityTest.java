package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.PhotoBrowserModuleTest;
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

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Browsing the phone's albums: the album list, a photo tapped, an album left empty. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotoListActivityTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private long time = 1_600_000_000_000L;
    private File album;
    private PhotoListActivity activity;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PhotoBrowserModuleTest.MediaStoreProvider.class, "media");
        PhotoBrowserModuleTest.MediaStoreProvider.ROWS.clear();
        UploadManager.getInstance().setCapabilities();
        album = disk.newFolder("Camera");
        photo("old.jpg");
        photo("new.jpg");
        activity = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ImageFolderManager.getInstance().clearCache();
    }

    @Test
    public void tappedPhotoOpensOnTheDisplayScreen() throws Exception {
        GridView grid = activity.findViewById(R.id.photo_chart_gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("All photos(2)", ((TextView) activity.findViewById(R.id.photo_title_textView)).getText());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void albumWhosePhotosAreGoneSaysItIsEmpty() throws Exception {
        ListView albums = activity.findViewById(R.id.activity_popup_listView);
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        for (File file : album.listFiles()) {
            file.delete();
        }

        albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);

        View empty = activity.findViewById(R.id.document_list_empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.image_nophoto),
                ((TextView) activity.findViewById(R.id.empty_file_hint_view)).getText().toString());
    }

    private void photo(String name) throws Exception {
        File file = new File(album, name);
        Files.write(file.toPath(), name.getBytes());
        time += 60_000;
        file.setLastModified(time);
        PhotoBrowserModuleTest.MediaStoreProvider.ROWS.add(new Object[]{file.getAbsolutePath(), time / 1000});
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

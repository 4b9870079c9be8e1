/*
 * Robolectric tests of the album screen, run against a fake media store registered under the
 * "media" authority. The store is filled with real small PNG files written into a temporary
 * folder. setUp installs and empties that store and gives the display a function list without
 * uploads. Each test adds photos, opens the screen through the connected app's "photo_entrance",
 * and waits until the album list and the photo grid have adapters. items and names turn those
 * adapters back into lists for comparison. tearDown finishes the activity, clears the image folder
 * cache and closes the app, so every test must assign activity.
 */
package com.renvivex.swstclient.activity;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.model.PhotoItem;
import com.renvivex.swstclient.transport.ImageFolderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The phone's albums, reached from the function grid of a display that does not take uploads. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {
    /** The display's functions without 14: the album screen browses and shows photos one by one. */
    public static final int[] NO_UPLOAD = {3, 4, 6, 7, 8, 9, 11, 13, 15};

    /** The media store as far as the album code reads it: one row per image file, newer than the date asked. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row is {absolute path, DATE_ADDED in seconds}. The list is static and shared by all
         * tests, so emptyMediaStore must clear it before a test adds its own photos.
         */
        public static final List<Object[]> ROWS = new ArrayList<>();
        /**
         * The clock is never reset, so it keeps rising across tests. Every photo is stamped 60 s
         * after the one before, which makes the last photo added the newest.
         */
        private static long time = 1_600_000_000_000L;

        /** A small picture written to the folder and added to the store, a minute newer than the last. */
        public static File photo(File folder, String name) throws Exception {
            File file = new File(folder, name);
            // The file is always PNG data, whatever its extension says. ImageIO.write returns
            // false when it finds no writer, and the assertion makes that fail loudly.
            assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file));
            // The first photo gets time 1_600_000_060_000 ms, and its row stores 1_600_000_060,
            // because DATE_ADDED is kept in seconds while setLastModified takes milliseconds.
            time += 60_000;
            assertTrue(file.setLastModified(time));
            ROWS.add(new Object[]{file.getAbsolutePath(), time / 1000});
            return file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> rows = new ArrayList<>();
            for (Object[] row : ROWS) {
                // Without selection arguments every row is returned. Otherwise only args[0] is
                // read, as a seconds threshold, and the comparison is strict: a row stamped
                // exactly at the threshold is left out. The selection text and the projection are
                // ignored.
                if (args == null || (Long) row[1] > Long.parseLong(args[0])) {
                    rows.add(row);
                }
            }
            // The rows are always returned newest first, whatever sortOrder asks for.
            rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            // The column order must match the row layout built in photo(): the path first, then
            // the seconds.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * insert, delete and update change nothing, so the store can only be filled through
         * photo().
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private ConnectedApp app;
    private PhotoListActivity activity;

    /** The user taps the grid's photo entry (storage allowed) and the album screen opens. */
    public static PhotoListActivity openAlbums(ConnectedApp app) throws Exception {
        // The permission is granted before the activity is built, so the screen reads the store at
        // once and shows no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(PhotoListActivity.class, app.open("photo_entrance")).setup().get();
    }

    /** The media store is emptied and put in place for a test. */
    public static void emptyMediaStore() {
        // Registering under "media" makes queries on MediaStore URIs reach MediaStoreProvider; the
        // rows are then cleared.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.ROWS.clear();
    }

    @Before
    public void setUp() throws Exception {
        emptyMediaStore();
        app = new ConnectedApp();
        // NO_UPLOAD leaves out function 14, so the screen opens in browse-only mode.
        app.display.functions = NO_UPLOAD;
    }

    @After
    public void tearDown() throws Exception {
        activity.finish();
        ImageFolderManager.getInstance().clearCache();
        app.close();
    }

    @Test
    public void albumsWithCountsAllPhotosFirstNewestFirstAndNewPhotosAdded() throws Exception {
        // The three photos in ".hidden" and in the folder holding ".nomedia" stay out of every
        // count below, so "All photos(3)" covers only a1, b1 and a2.
        File hidden = disk.newFolder(".hidden");
        MediaStoreProvider.photo(hidden, "h.jpg");
        File noMedia = disk.newFolder("C");
        MediaStoreProvider.photo(noMedia, "c.jpg");
        // .nomedia is created after the photo's row is already in the store, so the folder is
        // skipped because of the marker file, not because its row is missing.
        new File(noMedia, ".nomedia").createNewFile();
        File a = disk.newFolder("A");
        File b = disk.newFolder("B");
        MediaStoreProvider.photo(a, "a1.jpg");
        MediaStoreProvider.photo(b, "b1.png");
        MediaStoreProvider.photo(a, "a2.jpg");
        activity = openAlbums(app.connect());

        ListView albums = activity.findViewById(R.id.activity_popup_listView);
        GridView grid = activity.findViewById(R.id.photo_chart_gridView);
        await(() -> albums.getAdapter() != null && grid.getAdapter() != null);
        // Album labels are the folder's path (File.toString) followed by its count, with the "All
        // photos" entry first.
        assertEquals(Arrays.asList("All photos(3)", a + "(2)", b + "(1)"), items(albums.getAdapter()));
        assertEquals("All photos(3)", ((TextView) activity.findViewById(R.id.photo_title_textView)).getText());
        // The grid lists newest first: a2 was added last, then b1, then a1.
        assertEquals(Arrays.asList("a2.jpg", "b1.png", "a1.jpg"), names(grid.getAdapter()));

        MediaStoreProvider.photo(b, "b2.jpeg");
        // This change notice is what makes the screen query again; adding the row alone does not.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The test waits for both the album count and the grid to update, since they can refresh
        // at different times.
        await(() -> items(albums.getAdapter()).contains(b + "(2)") && grid.getAdapter().getCount() == 4);
        assertEquals("All photos(4)", albums.getAdapter().getItem(0));
        // b2.jpeg is the newest photo, so it heads the grid.
        assertEquals("b2.jpeg", names(grid.getAdapter()).get(0));
    }

    @Test
    public void albumWhosePhotosAreGoneSaysItIsEmpty() throws Exception {
        File album = disk.newFolder("Camera");
        MediaStoreProvider.photo(album, "old.jpg");
        activity = openAlbums(app.connect());
        ListView albums = activity.findViewById(R.id.activity_popup_listView);
        // A count of 2 means the "All photos" entry plus "Camera".
        await(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        // The file is removed from disk, but its row stays in the store, so the album is still
        // listed.
        for (File file : album.listFiles()) {
            file.delete();
        }

        // Position 1 is the Camera album, the entry after "All photos".
        albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);

        View empty = activity.findViewById(R.id.document_list_empty_view);
        // The screen finds no readable photo and shows its empty view with the no-photo hint.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.image_nophoto),
                ((TextView) activity.findViewById(R.id.empty_file_hint_view)).getText().toString());
    }

    /**
     * For the album list, getItem returns the label strings; for the grid, it returns PhotoItem
     * objects.
     */
    private static List<Object> items(Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (Object photo : items(adapter)) {
            // The cast throws ClassCastException if the adapter's items are not PhotoItem, so
            // names suits only the grid.
            names.add(((PhotoItem) photo).getName());
        }
        return names;
    }
}

package com.renvivex.swstclient.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.application.MyApplication;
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
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Albums and photos as the album screen asks the bus for them, from files on disk. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotoBrowserModuleTest {

    /** The media store as far as the album code reads it: one row per image file. */
    public static class MediaStoreProvider extends ContentProvider {
        public static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> rows = new ArrayList<>();
            for (Object[] row : ROWS) {
                if (args == null || (Long) row[1] > Long.parseLong(args[0])) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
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

    private final List<Object[]> replies = new ArrayList<>();
    private final EventListener listener = (message, args) -> replies.add(new Object[]{message.getAction(), args[0]});
    private long time = 1_600_000_000_000L;
    private File albumA;
    private File albumB;

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.ROWS.clear();
        File hidden = disk.newFolder(".hidden");
        photo(hidden, "h.jpg");
        File noMedia = disk.newFolder("C");
        photo(noMedia, "c.jpg");
        new File(noMedia, ".nomedia").createNewFile();
        albumA = disk.newFolder("A");
        albumB = disk.newFolder("B");
        photo(albumA, "a1.jpg");
        photo(albumB, "b1.png");
        photo(albumA, "a2.jpg");
        photo(albumB, "b2.jpeg");
        photo(albumA, "a3.jpg");
        EventBus.getInstance().addListener(this, listener, PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST,
                PhotoBrowserModule.ACTION_FIND_PHOTO_LIST, PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), PhotoBrowserModule.class);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().removeListener(this, PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST,
                PhotoBrowserModule.ACTION_FIND_PHOTO_LIST, PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST);
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_REMOVE), PhotoBrowserModule.class);
        ImageFolderManager.getInstance().clearCache();
    }

    @Test
    public void listsAlbumsWithCountsAndPhotosNewestFirst() throws Exception {
        List<String> albums = ask(PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST);
        assertEquals(Arrays.asList("All photos(5)", albumA.getAbsolutePath() + "(3)",
                albumB.getAbsolutePath() + "(2)"), albums);

        assertEquals(Arrays.asList("a3.jpg", "b2.jpeg", "a2.jpg", "b1.png", "a1.jpg"),
                names(ask(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST, 0)));
        assertEquals(Arrays.asList("b2.jpeg", "b1.png"), names(ask(PhotoBrowserModule.ACTION_FIND_PHOTO_LIST, 2)));
    }

    @Test
    public void newPhotoRefreshesTheAlbumList() throws Exception {
        ask(PhotoBrowserModule.ACTION_FIND_ALBUM_NAME_LIST);

        photo(albumB, "b3.jpg");
        MyApplication.getInstance().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

        List<String> refreshed = awaitReply(PhotoBrowserModule.ACTION_REFRESH_PHOTO_LIST,
                names -> ((List<?>) names).contains(albumB.getAbsolutePath() + "(3)"));
        assertEquals("All photos(6)", refreshed.get(0));
    }

    private void photo(File folder, String name) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        time += 60_000;
        assertTrue(file.setLastModified(time));
        MediaStoreProvider.ROWS.add(new Object[]{file.getAbsolutePath(), time / 1000});
    }

    private <T> T ask(String action, Object... args) throws InterruptedException {
        EventBus.getInstance().post(new EventMessage(action), args);
        return awaitReply(action, reply -> true);
    }

    @SuppressWarnings("unchecked")
    private <T> T awaitReply(String action, java.util.function.Predicate<Object> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] reply : new ArrayList<>(replies)) {
                replies.remove(reply);
                if (reply[0].equals(action) && wanted.test(reply[1])) {
                    return (T) reply[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + action);
    }

    private static List<String> names(List<PhotoItem> photos) {
        List<String> names = new ArrayList<>();
        for (PhotoItem photo : photos) {
            names.add(photo.getName());
        }
        return names;
    }
}

/*
 * Robolectric tests open the albums of a connected app and tap one of two photos in a temporary
 * Camera folder, then build PhotoActivity from the intent the albums started. They check what
 * PhotoAnswers records the display showing and what the app logs. PhotoAnswers keeps static
 * fields, so setUp resets them and picks the display's answer before the app is built. show opens
 * the albums once per test and keeps only the latest photo screen. tearDown finishes the screens,
 * clears the ImageFolderManager cache and closes the app.
 */
package com.renvivex.swstclient.activity;

import static com.renvivex.swstclient.ConnectedApp.await;
import static com.renvivex.swstclient.activity.PhotoListActivityTest.openAlbums;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.activity.PhotoListActivityTest.MediaStoreProvider;
import com.renvivex.swstclient.transport.ImageFolderManager;
import com.renvivex.swstclient.view.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.display.PhotoAnswers;

/** A photo tapped in the albums is shown on the display stand-in, which fetches it from the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private ConnectedApp app;
    private PhotoListActivity albums;
    private PhotoActivity shown;
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // The fields are static and outlive a test, so each test starts from answer 1 and no image
        // shown; fullAndRefusingDisplaysSaySo changes the answer to get each of its dialogs.
        PhotoAnswers.playAnswer = 1;
        PhotoAnswers.shownImage = null;
        PhotoListActivityTest.emptyMediaStore();
        app = new ConnectedApp();
        // The display is given the NO_UPLOAD function set from PhotoListActivityTest.
        app.display.functions = PhotoListActivityTest.NO_UPLOAD;
        File album = disk.newFolder("Camera");
        // "older" is created first, and the tests expect "newer" at grid position 0 and "older"
        // after a swipe.
        older = MediaStoreProvider.photo(album, "older.jpg");
        newer = MediaStoreProvider.photo(album, "newer.jpg");
    }

    @After
    public void tearDown() throws Exception {
        // The user leaves the screens, which lets go of the bus and the file server.
        if (shown != null && !shown.isFinishing()) {
            shown.finish();
        }
        if (albums != null) {
            albums.finish();
        }
        ImageFolderManager.getInstance().clearCache();
        app.close();
    }

    @Test
    public void tappedPhotoIsFetchedShownSwipedToTheNextAndClosedByBack() throws Exception {
        PhotoActivity activity = show(0);
        await(() -> app.logged("fetched", newer.getPath(), "bytes")
                && activity.findViewById(R.id.photo_load_progressBar).getVisibility() == View.GONE);
        // PhotoAnswers records the path without its leading slash, which is why substring(1) is
        // used.
        assertEquals(newer.getPath().substring(1), PhotoAnswers.shownImage);

        // A left swipe moves the pager to the next photo, which the display then shows.
        swipeLeft(activity.findViewById(R.id.photo_viewPager));
        await(() -> older.getPath().substring(1).equals(PhotoAnswers.shownImage));

        activity.findViewById(R.id.photo_back_imageView).performClick();
        assertTrue(activity.isFinishing());
        // Back finishes the screen, and the display then shows no image.
        await(() -> app.logged("<- 9/2") && PhotoAnswers.shownImage == null);
    }

    @Test
    public void pinchZoomsTheDisplayAndTheDisplaysZoomComesBack() throws Exception {
        PhotoActivity activity = show(0);
        View pager = activity.findViewById(R.id.photo_viewPager);
        await(() -> activity.findViewById(R.id.photo_load_progressBar).getVisibility() == View.GONE
                && ((PhotoView) pager.findViewById(0)).getDrawable() != null);
        PhotoView photo = pager.findViewById(0);
        // The fitted scale is read from the image matrix before any zoom, so the display's zoom
        // can be checked against it.
        float fitted = scaleOf(photo);

        pinchOut(photo);
        // The pinch must reach the display as a scale above 1.1.
        await(() -> app.logged("<- 9/4") && PhotoAnswers.shownScale > 1.1);

        app.command("zoom 0.5 0.5 3.0");
        // A zoom of 3.0 from the display makes the phone's matrix scale three times the fitted
        // one, within 0.01.
        await(() -> Math.abs(scaleOf(photo) - 3 * fitted) < 0.01);
    }

    @Test
    public void fullAndRefusingDisplaysSaySo() throws Exception {
        // This answer makes the photo screen show the waiting text, and its positive button closes
        // the screen.
        PhotoAnswers.playAnswer = -101;
        PhotoActivity full = show(0);
        String waiting = full.getString(R.string.utils_waiting);
        await(() -> dialogSays(waiting));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectedApp.idle();
        assertTrue(full.isFinishing());

        PhotoAnswers.playAnswer = -102;
        // Position 1 is tapped from the same albums, and this answer brings the denial text while
        // nothing is shown.
        PhotoActivity refused = show(1);
        await(() -> dialogSays(refused.getString(R.string.upload_denied)));
        assertEquals(null, PhotoAnswers.shownImage);
    }

    @Test
    public void photoGoesThroughTheRelayOfABigDisplay() throws Exception {
        // With 11 allowed connections the photo must reach the display through the relay, as the
        // log shows.
        app.display.maxConnections = 11;
        PhotoActivity activity = show(0);
        await(() -> app.logged("<- 9/6") && app.logged("fetched", newer.getPath(), "through the relay")
                && activity.findViewById(R.id.photo_load_progressBar).getVisibility() == View.GONE);
    }

    /** Taps the album grid's photo at the position; the first tap connects and opens the albums. */
    private PhotoActivity show(int position) throws Exception {
        // Only the first call connects and opens the albums; later calls reuse them.
        if (albums == null) {
            albums = openAlbums(app.connect());
        }
        GridView grid = albums.findViewById(R.id.photo_chart_gridView);
        // Waits until the grid lists both photos, so the tapped position exists.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Replaces the previous screen, so tearDown finishes only the last photo screen.
        shown = Robolectric.buildActivity(PhotoActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        return shown;
    }

    private static boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike awaitDialog, this reads the message with toString, so a dialog without a message
        // throws instead of comparing.
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private static float scaleOf(PhotoView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        // Reads the X scale from the image matrix's nine values.
        return values[Matrix.MSCALE_X];
    }

    private static void swipeLeft(View pager) {
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Starts at 90% of the width, and six moves of 12% each end at 18%, ten milliseconds
        // apart, with the lift at 70 ms.
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            x -= pager.getWidth() * 0.12f;
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 70, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers from 220 to 300 px apart across the photo's middle. */
    private static void pinchOut(View photo) {
        long start = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        // The first finger goes down 110 px left of the middle, at the photo's mid height.
        photo.dispatchTouchEvent(fingers(start, 0, MotionEvent.ACTION_DOWN, y, x - 110));
        // The pointer index 1 is shifted into the action, so the event says that the second finger
        // has gone down.
        photo.dispatchTouchEvent(fingers(start, 10, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, y, x - 110, x + 110));
        // Each move pushes both fingers 10 px outward, reaching 150 px from the middle on the
        // fourth move.
        for (int i = 1; i <= 4; i++) {
            photo.dispatchTouchEvent(fingers(start, 10 + i * 10, MotionEvent.ACTION_MOVE, y,
                    x - 110 - i * 10, x + 110 + i * 10));
        }
        // The second finger lifts first, at its last spot, and the first then ends the gesture
        // alone.
        photo.dispatchTouchEvent(fingers(start, 60, MotionEvent.ACTION_POINTER_UP
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, y, x - 150, x + 150));
        photo.dispatchTouchEvent(fingers(start, 70, MotionEvent.ACTION_UP, y, x - 150));
    }

    /**
     * Each pointer's id is its index, and all pointers share the same y; the event comes from a
     * touchscreen with the given down time and an offset event time.
     */
    private static MotionEvent fingers(long start, long after, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(start, start + after, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}

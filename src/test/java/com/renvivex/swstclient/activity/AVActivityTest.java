/*
 * Plays a listed video on the display through AVListActivity and AVActivity. setUp writes a
 * 50,000-byte clip, lists it in the MediaStore fixture and launches the app without connecting, so
 * each test can change the clip or the display before connect(). One test plays the clip until the
 * seek bar reaches 1000 and then closes it from the display. The other deletes the clip first and
 * expects the play error.
 */
package com.renvivex.swstclient.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.SeekBar;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.media.MediaStoreFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen opened from the media list: through the display's relay, and a fetch that fails. */
@RunWith(RobolectricTestRunner.class)
public class AVActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectedApp app;
    private File clip;

    @Before
    public void setUp() throws Exception {
        clip = folder.newFile("clip.mp4");
        // This byte count reappears in the display's "fetched 50000 bytes" log line below.
        Files.write(clip.toPath(), new byte[50_000]);
        MediaStoreFixture.install();
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4",
                MediaStore.Video.Media.DATA, clip.getAbsolutePath(), MediaStore.Video.Media.DURATION, 60_000L));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void videoFetchedThroughTheRelayPlaysUntilTheDisplayClosesIt() throws Exception {
        // Set before connect so it holds for the whole session; with it, the assertions below
        // expect the fetch to go through the relay.
        app.display.maxConnections = 11;
        app.connect();
        AVActivity player = play();

        SeekBar bar = player.findViewById(R.id.seekBar);
        await(() -> bar.getProgress() >= 1000);
        assertTrue(app.logged("8/15"));
        assertTrue(app.logged("8/115", "LcxServerResponse", "lcxServerIp=127.0.0.1"));
        assertTrue(app.logged("fetched 50000 bytes of " + clip.getAbsolutePath(), "through the relay"));

        app.command("close");
        await(player::isFinishing);
    }

    @Test
    public void fileTheDisplayCannotFetchShowsThePlayErrorAndEndsPlayback() throws Exception {
        app.connect();
        // Deleted after connecting and before play, so the row is still listed but the display
        // cannot fetch the file.
        clip.delete();
        AVActivity player = play();

        await(() -> player.getString(R.string.media_play_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(app.logged("8/101", "resultType=-100"));
        // No 8/7 may appear once the fetch has failed.
        assertFalse(app.logged("8/7"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error finishes the player and sends 8/8 to the display.
        await(() -> player.isFinishing() && app.logged("8/8"));
    }

    /** Opens the media entrance and taps the listed video. */
    private AVActivity play() throws Exception {
        AVListActivity list = Robolectric.buildActivity(AVListActivity.class, app.open("media_entrance")).setup().get();
        GridView grid = list.findViewById(R.id.video_gridView);
        // Waits until the grid shows the single listed video before tapping it.
        await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        // Robolectric does not start the next activity itself, so the player is built from the
        // intent the list started.
        return Robolectric.buildActivity(AVActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }
}

/*
 * Opens AVListActivity from the function grid of an app connected in setUp; each test adds its own
 * media rows to the MediaStore fixture. The video test follows a clip into AVActivity, controls it
 * from both ends and checks that backing out leaves it playing. The music test checks the initial
 * headers, volume, seek, end and error, and the last test checks what a back tap returns. Files
 * are zero-filled temporary files whose sizes reappear in the display's fetch log.
 */
package com.renvivex.swstclient.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.action.AvController;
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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media entrance of the grid: the phone's videos and music played on the display stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AVListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        MediaStoreFixture.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new ConnectedApp().connect();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void videoPlaysAndKeepsPlayingAfterBackUntilTheDisplayClosesIt() throws Exception {
        File clip = file("clip.mp4", 300_000);
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4",
                MediaStore.Video.Media.DATA, clip.getAbsolutePath(), MediaStore.Video.Media.DURATION, 60_000L));
        // app.open taps the grid entry and returns the intent it started, which is built here into
        // the list screen.
        AVListActivity list = Robolectric.buildActivity(AVListActivity.class, app.open("media_entrance")).setup().get();
        GridView grid = list.findViewById(R.id.video_gridView);
        await(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).performClick();
        // A play time that comes before the transmission names a video is dropped.
        app.command("send 8 102");
        // The player intent is taken from the list and built by hand, because Robolectric does not
        // launch it.
        Intent play = shadowOf(list).getNextStartedActivity();
        AVActivity player = Robolectric.buildActivity(AVActivity.class, play).setup().get();
        SeekBar bar = player.findViewById(R.id.seekBar);
        await(() -> bar.getProgress() >= 1000);
        // No EventBus log entry may start with "handler failed on" the receive action, so the
        // early play time from "send 8 102" was dropped without an error.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream()
                .noneMatch(log -> log.msg.startsWith("handler failed on " + AvController.ACTION_RECEIVE)));
        // type=1 in the 8/1 request marks a video; the music test below expects type=0 for a
        // track.
        assertTrue(app.logged("8/1", "type=1"));
        // The 300,000-byte clip is fetched from the phone here, unlike the relay fetch in
        // AVActivityTest.
        assertTrue(app.logged("fetched 300000 bytes of " + clip.getAbsolutePath(), "from the phone"));
        assertTrue(app.logged("8/7"));

        TextView state = player.findViewById(R.id.video_state_textView);
        // The control tap sends 8/6; the display's play and pause commands then set the state
        // text.
        player.findViewById(R.id.video_control_imageView).performClick();
        await(() -> app.logged("8/6"));
        app.command("play");
        await(() -> state.getText().toString().equals(player.getString(R.string.media_playing)));
        app.command("pause");
        await(() -> state.getText().toString().equals(player.getString(R.string.media_pause)));

        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The result code is handed to the list by hand, because Robolectric does not pass results
        // between activities built this way.
        shadowOf(list).receiveResult(play, shadowOf(player).getResultCode(), null);
        TextView tip = list.findViewById(R.id.av_tips_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is the playing-video text followed directly by the file name, and the absence of
        // 8/8 shows that backing out did not stop the display.
        assertEquals(list.getString(R.string.media_video_playing) + "clip.mp4", tip.getText().toString());
        assertFalse(app.logged("8/8"));

        app.command("close");
        // The display's close command is what hides the tip.
        await(() -> tip.getVisibility() == View.GONE);
    }

    @Test
    public void musicComesByInitialAndATrackPlaysUntilItsErrorIsConfirmed() throws Exception {
        track("beta.mp3");
        track("Alpha.mp3");
        File song = track("alright.mp3");
        AVListActivity list = Robolectric.buildActivity(AVListActivity.class, app.open("media_entrance")).setup().get();
        list.findViewById(R.id.title__audio_textView).performClick();
        // The audio list may not exist until its tab is opened, so the test waits for both the
        // list and its three rows.
        await(() -> list.findViewById(R.id.audio_listView) != null
                && ((ListView) list.findViewById(R.id.audio_listView)).getCount() == 3);
        ListView tracks = list.findViewById(R.id.audio_listView);
        // Alpha and alright share the A header, which shows only over the first of them; beta
        // starts B.
        assertEquals("A", header(tracks, 0));
        assertEquals(null, header(tracks, 1));
        assertEquals("B", header(tracks, 2));

        // Row 1 is alright.mp3, as the 8/1 log check below confirms.
        tracks.getAdapter().getView(1, null, tracks).performClick();
        AVActivity player = Robolectric.buildActivity(AVActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        SeekBar bar = player.findViewById(R.id.seekBar);
        await(() -> bar.getProgress() >= 1000);
        assertTrue(app.logged("8/1", "name=alright.mp3", "type=0"));
        assertTrue(app.logged("fetched 40000 bytes of " + song.getAbsolutePath(), "from the phone"));

        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        await(() -> app.logged("media: volume 60"));
        // 90,000 is half the 180,000 ms duration listed for the track, which matches the 50% seek
        // the display logs.
        bar.setProgress(90_000);
        // Setting progress from code is not a touch, so the stop-tracking callback is called
        // directly to send the seek.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await(() -> app.logged("media: seek to 50%"));
        app.command("end");
        // The display's end command moves the bar to its maximum.
        await(() -> bar.getProgress() == bar.getMax());

        app.command("error");
        await(() -> player.getString(R.string.media_play_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> player.isFinishing() && app.logged("8/8"));
    }

    @Test
    public void leavingFromTheAudioTabReturnsTheVideoPatternItWasOpenedWith() throws Exception {
        // The extras are added to the intent the grid tap returned, so the list opens on the audio
        // side with the chart pattern.
        Intent open = app.open("media_entrance").putExtra(AVListActivity.EXTRA_IS_VIDEO, false)
                .putExtra(AVListActivity.EXTRA_VIDEO_PATTERN, AVListActivity.PATTERN_CHART);
        AVListActivity list = Robolectric.buildActivity(AVListActivity.class, open).setup().get();

        list.findViewById(R.id.back_imageView).performClick();
        Intent result = shadowOf(list).getResultIntent();
        // The defaults given here, true and -1, differ from the expected values, so a result
        // without these extras fails.
        assertFalse(result.getBooleanExtra(AVListActivity.EXTRA_IS_VIDEO, true));
        assertEquals(AVListActivity.PATTERN_CHART, result.getIntExtra(AVListActivity.EXTRA_VIDEO_PATTERN, -1));
        // Back closes only the list; the main screen stays open.
        assertFalse(app.main.isFinishing());
    }

    private File file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        // The file holds size zero bytes, the count the display's fetch log reports.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private File track(String name) throws Exception {
        File song = file(name, 40_000);
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Audio.Media.DISPLAY_NAME, name,
                MediaStore.Audio.Media.DATA, song.getAbsolutePath(), MediaStore.Audio.Media.DURATION, 180_000L));
        return song;
    }

    /** The initial shown over a row, or null where the row continues the group above. */
    private static String header(ListView tracks, int position) {
        TextView title = tracks.getAdapter().getView(position, null, tracks).findViewById(R.id.item_audio_title_textView);
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }
}

package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.media.MediaStoreFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.display.DisplayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DisplayStandIn display;

    @Before
    public void connect() throws Exception {
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        await(CommandClient.getInstance()::isConnected);
    }

    @After
    public void disconnect() throws Exception {
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void tappedVideoKeepsPlayingAfterBackUntilTheDisplayClosesIt() throws Exception {
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[300_000]);
        MediaStoreFixture.install();
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4",
                MediaStore.Video.Media.DATA, clip.getAbsolutePath(), MediaStore.Video.Media.DURATION, 60_000L));
        AVListActivity list = Robolectric.buildActivity(AVListActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.video_gridView);
        await(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        ActivityController<AVActivity> player = Robolectric.buildActivity(AVActivity.class, play).setup();
        SeekBar bar = player.get().findViewById(R.id.seekBar);
        await(() -> bar.getProgress() >= 1000);
        assertEquals(player.get().getString(R.string.media_playing),
                ((TextView) player.get().findViewById(R.id.video_state_textView)).getText().toString());

        player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(list).receiveResult(play, shadowOf(player.get()).getResultCode(), null);
        View tip = list.findViewById(R.id.av_tips_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());

        display.commandLoop(new ByteArrayInputStream("close\n".getBytes()));
        await(() -> tip.getVisibility() == View.GONE);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

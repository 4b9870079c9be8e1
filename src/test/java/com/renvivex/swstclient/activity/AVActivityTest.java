package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.model.AudioItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.display.DisplayStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AVActivityTest {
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
        AppConfig.maxConnections = 0;
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void trackFetchedThroughTheRelayPlaysUntilTheDisplayClosesIt() throws Exception {
        AppConfig.maxConnections = 11;
        File song = folder.newFile("song.mp3");
        Files.write(song.toPath(), new byte[50_000]);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();

        AVActivity.start(list, new AudioItem("S", "song.mp3", song.getAbsolutePath(), 60_000), 2);
        Intent play = shadowOf(list).getNextStartedActivity();
        AVActivity player = Robolectric.buildActivity(AVActivity.class, play).setup().get();

        SeekBar bar = player.findViewById(R.id.seekBar);
        await(() -> bar.getProgress() >= 1000);

        display.commandLoop(new ByteArrayInputStream("close\n".getBytes()));
        await(player::isFinishing);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

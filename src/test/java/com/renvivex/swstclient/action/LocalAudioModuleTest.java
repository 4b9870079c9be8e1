/*
 * Checks LocalAudioModule's audio lists against the MediaStore fixture. A find request posts every
 * track with an initial, and a content change on the audio URI posts a refreshed list. One
 * listener fills both lists, and each step polls until its list has entries.
 */
package com.renvivex.swstclient.action;

import android.provider.MediaStore;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.media.MediaStoreFixture;
import com.renvivex.swstclient.model.AudioItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalAudioModuleTest {
    private final List<String> found = new ArrayList<>();
    private final List<String> refreshed = new ArrayList<>();

    @Before
    public void setUp() {
        MediaStoreFixture.install();
        track("beta.mp3");
        track("Alpha.mp3");
        track("1 song.mp3");
        track("alright.mp3");
        // One listener serves both actions and picks the list by comparing the event with
        // ACTION_FIND_LOCAL_AUDIO; anything else goes to refreshed.
        EventBus.getInstance().addListener(this, (event, args) -> (event.equals(
                LocalAudioModule.ACTION_FIND_LOCAL_AUDIO) ? found : refreshed).addAll(describe((List<?>) args[0])),
                LocalAudioModule.ACTION_FIND_LOCAL_AUDIO, LocalAudioModule.ACTION_REFRESH_LOCAL_AUDIO);
    }

    @Test
    public void tracksComeGroupedByInitialAndChangesFollow() throws Exception {
        EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT), LocalAudioModule.class);
        EventBus.getInstance().post(new EventMessage(LocalAudioModule.ACTION_FIND_LOCAL_AUDIO));
        await(found);
        // Each entry is title then name: "1 song" starts with a digit and falls under "#", which
        // comes first. "alright" joins "Alpha" under "A" even though it starts with a lower-case
        // letter.
        assertEquals(List.of("# 1 song.mp3", "A Alpha.mp3", "A alright.mp3", "B beta.mp3"), found);

        track("zeta.mp3");
        MyApplication.getInstance().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        await(refreshed);
        // The refreshed list holds all five tracks; zeta, under Z, sorts last at index 4.
        assertEquals("Z zeta.mp3", refreshed.get(4));
    }

    private static void track(String name) {
        MediaStoreFixture.ROWS.add(Map.of(MediaStore.Audio.Media.DISPLAY_NAME, name,
                MediaStore.Audio.Media.DATA, "/sdcard/Music/" + name, MediaStore.Audio.Media.DURATION, 180_000L));
    }

    private static List<String> describe(List<?> items) {
        List<String> text = new ArrayList<>();
        for (Object item : items) {
            text.add(((AudioItem) item).getTitle() + " " + ((AudioItem) item).getName());
        }
        return text;
    }

    private static void await(List<String> list) throws InterruptedException {
        // Up to 100 rounds of 50 ms, 5 s in all, idling the main looper each round; the assertion
        // fails if nothing arrived.
        for (int i = 0; i < 100 && list.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", !list.isEmpty());
    }
}

package com.renvivex.swstclient.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.model.AudioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void onlyTheFirstTrackOfEachInitialShowsItsHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioListAdapter adapter = new AudioListAdapter(activity, Arrays.asList(
                new AudioItem("A", "Alpha.mp3", "/sdcard/Alpha.mp3", 1000),
                new AudioItem("A", "alright.mp3", "/sdcard/alright.mp3", 1000),
                new AudioItem("b", "beta.mp3", "/sdcard/beta.mp3", 1000)));
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(View.VISIBLE, header(adapter, 0, parent));
        assertEquals(View.GONE, header(adapter, 1, parent));
        assertEquals(View.VISIBLE, header(adapter, 2, parent));
    }

    private static int header(AudioListAdapter adapter, int position, FrameLayout parent) {
        return adapter.getView(position, null, parent).findViewById(R.id.item_audio_title_textView).getVisibility();
    }
}

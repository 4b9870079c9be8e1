package com.renvivex.swstclient.activity;

import static com.renvivex.swstclient.activity.PhotoListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.model.PhotoItem;
import com.renvivex.swstclient.view.FixedViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.display.DisplayStandIn;
import stubs.display.PhotoAnswers;

/** Photos shown on the display stand-in one by one, swiping, back, and a refusing display. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotoActivityTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private DisplayStandIn display;
    private final ArrayList<PhotoItem> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PhotoAnswers.playAnswer = 1;
        PhotoAnswers.shownImage = null;
        display = new DisplayStandIn(0);
        display.start();
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
        photos.add(photo("first.jpg"));
        photos.add(photo("second.jpg"));
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.maxConnections = 0;
        CommandClient.getInstance().disconnect();
        display.close();
    }

    @Test
    public void eachPhotoSelectedIsShownAndBackClosesIt() throws Exception {
        PhotoActivity activity = open();
        waitFor(() -> photos.get(0).getPath().substring(1).equals(PhotoAnswers.shownImage));
        waitFor(() -> activity.findViewById(R.id.photo_load_progressBar).getVisibility() == View.GONE);

        ((FixedViewPager) activity.findViewById(R.id.photo_viewPager)).setCurrentItem(1);
        waitFor(() -> photos.get(1).getPath().substring(1).equals(PhotoAnswers.shownImage));

        activity.findViewById(R.id.photo_back_imageView).performClick();
        assertTrue(activity.isFinishing());
        waitFor(() -> PhotoAnswers.shownImage == null);
    }

    @Test
    public void photoGoesThroughTheRelayOnABigDisplay() throws Exception {
        AppConfig.maxConnections = 11;
        PhotoActivity activity = open();
        waitFor(() -> photos.get(0).getPath().substring(1).equals(PhotoAnswers.shownImage));
        waitFor(() -> activity.findViewById(R.id.photo_load_progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void refusingDisplayShowsItsRefusal() throws Exception {
        PhotoAnswers.playAnswer = -102;
        open();
        String refusal = RuntimeEnvironment.getApplication().getString(R.string.upload_denied);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && refusal.equals(shadowOf(dialog).getMessage().toString());
        });
        assertEquals(null, PhotoAnswers.shownImage);
    }

    private PhotoActivity open() {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoActivity.start(list, 0, photos);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    private PhotoItem photo(String name) throws Exception {
        File file = disk.newFile(name);
        Files.write(file.toPath(), name.getBytes());
        PhotoItem photo = new PhotoItem();
        photo.setPath(file.getAbsolutePath());
        photo.setName(name);
        return photo;
    }
}

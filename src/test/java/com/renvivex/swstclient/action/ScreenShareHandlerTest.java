/*
 * Runs a connected app against DisplayStandIn and makes the display refuse three screen-share
 * requests in turn. refuse() installs a reply for the next 6/2 and starts mirroring from the main
 * screen. The test then waits for the phone's reaction: a dialog for -102 and -101, and a toast
 * carrying the reason for -7.
 */
package com.renvivex.swstclient.action;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.fragment.ProjectionFragmentMirrorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.display.DisplayStandIn;

/** The display's refusals of a mirror request (6/102), each with its own state on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareHandlerTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        app = new ConnectedApp().connect();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void refusalsShowTheirStateWithoutAVideoLink() throws Exception {
        refuse(-102, "");
        ConnectedApp.await(() -> dialogShows(R.string.upload_denied));

        refuse(-101, "");
        ConnectedApp.await(() -> dialogShows(R.string.utils_waiting));

        refuse(-7, "no room");
        ConnectedApp.await(() -> "no room".equals(ShadowToast.getTextOfLatestToast()));
        // No log line containing "video 6" means none of the refusals led to a video link.
        assertFalse(app.logged("video 6"));
    }

    /** The display answers the next 6/2 with this result; the user taps the mirror button and allows the capture. */
    private void refuse(int result, String reason) throws Exception {
        // The handler answers with a 6/102 ScreenShareResponse built by reply(); its result and
        // reason fields are set through reflection.
        app.display.on(6, 2, (phone, request) -> {
            ScreenShareResponse response = DisplayStandIn.reply(new ScreenShareResponse(), request, 102);
            ReflectionHelpers.setField(response, "resultType", result);
            ReflectionHelpers.setField(response, "failReason", reason);
            phone.send(response);
        });
        app.main.findViewById(R.id.screen_mirroring_view).performClick();
        ProjectionFragmentMirrorTest.consent(app);
        // The display's log line for 6/102 with this resultType confirms the refusal went out
        // before the phone's state is checked.
        ConnectedApp.await(() -> app.logged("6/102", "resultType=" + result));
    }

    private boolean dialogShows(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only while the latest alert dialog is showing with the text of the given string
        // resource.
        return dialog != null && dialog.isShowing() && app.main.getString(message).contentEquals(shadowOf(dialog).getMessage());
    }
}

/*
 * Opens the guide from the main screen's guide link without connecting, taps the copy control and
 * checks that the clipboard's first item holds the download address and that the copy-success
 * toast was shown.
 */
package com.renvivex.swstclient.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The guide, as the connect page's guide link opens it. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void copiesTheDownloadAddress() {
        // The app is not connected here; only the main screen is needed to reach the guide link.
        app.main.findViewById(R.id.guide_tips).performClick();
        Intent intent = shadowOf(app.main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();

        guide.findViewById(R.id.copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) guide.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text of the primary clip's first item is compared with the expected address.
        assertEquals("http://download.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(guide.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the About screen, reached the way a user gets there: launch as a signed-in
 * account, open settings, tap the About row. The helpers in SettingsActivityTest build that path.
 * UpdateManager is a singleton shared by all tests, so tearDown resets its state and closes the
 * account. The tests cover the version line and its tap, the protocol link, an update check that
 * times out, a download already running when the screen opens, and the offline state.
 */
package com.renvivex.swstclient.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.BuildConfig;
import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.update.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About, as the settings' About row opens it. The update check runs against the real Bugly
 * library, whose server cannot be reached here.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutActivityTest {
    private SignedInAccount account;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new account, which tearDown closes.
        account = new SignedInAccount("13800004444", "Dora");
    }

    @After
    public void tearDown() {
        // Resetting here keeps a download started in one test from changing the button state in
        // the next.
        UpdateManager.getInstance().resetState();
        account.close();
    }

    private SettingsAboutActivity openAbout() {
        // openRow returns the intent the About row started; building the activity from it
        // reproduces what the user would see.
        Intent about = SettingsActivityTest.openRow(SettingsActivityTest.openSettings(account.launch()), R.string.app_about);
        return Robolectric.buildActivity(SettingsAboutActivity.class, about).setup().get();
    }

    @Test
    public void showsNameVersionAndOpensTheLegalPages() {
        SettingsAboutActivity about = openAbout();
        TextView version = about.findViewById(R.id.about_version_view);
        // The default line is the app name, then " v", then the version name.
        assertEquals(about.getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME, version.getText().toString());
        version.performClick();
        // A tap switches the line to the version followed by the git hash in parentheses.
        assertEquals("v" + BuildConfig.VERSION_NAME + "(" + BuildConfig.GIT_HASH + ")", version.getText().toString());

        about.findViewById(R.id.about_protocol).performClick();
        // The protocol row starts BrowserActivity and passes the page address in the "url" extra.
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(about.getString(R.string.user_protocol_url), page.getStringExtra("url"));
    }

    /** Bugly gets no answer from its server and reports nothing; the screen's timeout ends the check. */
    @Test
    public void aCheckThatGetsNoAnswerEndsInTheNetworkErrorState() {
        SettingsAboutActivity about = openAbout();
        TextView button = about.findViewById(R.id.about_action_button);
        assertEquals(about.getString(R.string.update_check), button.getText().toString());

        button.performClick();
        assertEquals(about.getString(R.string.about_checking_update), button.getText().toString());
        // While the check runs, the button shows the checking text and is disabled, so it cannot
        // start a second check.
        assertFalse(button.isEnabled());

        // Advancing the main looper clock by 3000 ms is enough to reach the screen's timeout,
        // which re-enables the button with the redownload text and the network-error hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(about.getString(R.string.update_redownload), button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(about.getString(R.string.network_error), ((TextView) about.findViewById(R.id.about_action_hint)).getText().toString());
    }

    @Test
    public void aDownloadFromAnEarlierVisitPausesFromItsButton() {
        // The download is started before the screen exists, so the screen must read
        // UpdateManager's state when it opens and offer pause.
        UpdateManager.getInstance().startDownload(true);
        SettingsAboutActivity about = openAbout();
        TextView button = about.findViewById(R.id.about_action_button);
        assertEquals(about.getString(R.string.update_pause), button.getText().toString());

        button.performClick();
        assertEquals(about.getString(R.string.update_continue), button.getText().toString());
        // The button changes the shared UpdateManager state, not just its own label.
        assertEquals(UpdateManager.UpdateState.PAUSED, UpdateManager.getInstance().getState());
    }

    @Test
    public void offlineShowsTheNoNetworkState() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; this is set before the screen
        // opens, so the screen sees it at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SettingsAboutActivity about = openAbout();
        TextView hint = about.findViewById(R.id.about_action_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(about.getString(R.string.update_netfailed), hint.getText().toString());
        // Offline, the hint is shown and the button offers a recheck instead of a check.
        assertEquals(about.getString(R.string.update_recheck), ((TextView) about.findViewById(R.id.about_action_button)).getText().toString());
    }
}

package com.renvivex.swstclient.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.BuildConfig;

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

/** The update check runs against the real Bugly library, whose server cannot be reached here. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutActivityTest {

    @Test
    public void showsNameVersionAndOpensTheLegalPages() {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.about_version_view);
        assertEquals(about.getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME, version.getText().toString());
        version.performClick();
        assertEquals("v" + BuildConfig.VERSION_NAME + "(" + BuildConfig.GIT_HASH + ")", version.getText().toString());

        about.findViewById(R.id.about_protocol).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(about.getString(R.string.user_protocol_url), page.getStringExtra("url"));
    }

    @Test
    public void offlineShowsTheNoNetworkState() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        TextView hint = about.findViewById(R.id.about_action_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(about.getString(R.string.update_netfailed), hint.getText().toString());
        assertEquals(about.getString(R.string.update_recheck), ((TextView) about.findViewById(R.id.about_action_button)).getText().toString());
    }

    @Test
    public void aCheckThatGetsNoAnswerEndsInTheNetworkErrorState() {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        TextView button = about.findViewById(R.id.about_action_button);
        assertEquals(about.getString(R.string.update_check), button.getText().toString());

        button.performClick();
        assertEquals(about.getString(R.string.about_checking_update), button.getText().toString());
        assertFalse(button.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(about.getString(R.string.update_redownload), button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(about.getString(R.string.network_error), ((TextView) about.findViewById(R.id.about_action_hint)).getText().toString());
    }
}

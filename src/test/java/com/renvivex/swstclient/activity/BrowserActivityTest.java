package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.view.SettingsItemView;
import com.renvivex.swstclient.view.input.ClearableInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import stubs.accountserver.AccountServer;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's web pages, opened from the register page's agreement link and the About screen's copyright link. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void registerPageOpensTheAgreementUnderItsTitle() throws Exception {
        // Port 0 lets the OS pick a free port. getPort reads the port actually bound, so the API
        // base URL can only be set after start.
        AccountServer server = new AccountServer(0);
        server.start();
        try {
            SignedInAccount.pointApiClientAt("http://127.0.0.1:" + server.getPort() + "/");
            // The login screen is built from the intent that the splash screen started, so splash
            // must be set up first.
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity())
                    .setup().get();
            ConnectedApp.idle();
            ((ClearableInputView) login.findViewById(R.id.account_input_view)).setContent("13800003333");
            // The agreement link only exists after the click's result lands, so await polls for
            // protocol_textView instead of looking it up at once.
            login.findViewById(R.id.login_control_textView).performClick();
            await(() -> login.findViewById(R.id.protocol_textView) != null);

            // The link is a ClickableSpan inside the text rather than a click listener on the
            // view, so performClick would not reach it; the first span's onClick is called
            // directly with the view.
            TextView link = login.findViewById(R.id.protocol_textView);
            ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);

            BrowserActivity page = show(shadowOf(login).getNextStartedActivity());
            assertPage(page, R.string.ac_register_easiair_agree, R.string.user_protocol_url);
        } finally {
            // Stopping in finally frees the server's port even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void aboutScreenOpensTheCopyrightUnderItsTitle() throws Exception {
        ConnectedApp app = new ConnectedApp();
        try {
            // The About page is reached as main, then settings, then about, each activity built
            // from the intent its predecessor started.
            app.main.findViewById(R.id.ic_about).performClick();
            Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(app.main).getNextStartedActivity()).setup().get();
            // The About row has no id to look up, so row searches the settings window for the
            // SettingsItemView whose title equals the app_about string.
            row(settings.getWindow().getDecorView(), settings.getString(R.string.app_about)).performClick();
            Activity about = Robolectric.buildActivity(SettingsAboutActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();

            about.findViewById(R.id.tv_software_copyright_protocol).performClick();

            BrowserActivity page = show(shadowOf(about).getNextStartedActivity());
            assertPage(page, R.string.about_software_copyright, R.string.software_copyright_url);
            // The back control closes the page, which shows as isFinishing.
            page.findViewById(R.id.back_imageView).performClick();
            assertTrue(page.isFinishing());
        } finally {
            app.close();
        }
    }

    private static BrowserActivity show(Intent intent) {
        // Checks the target class before building, so the activity is then created with the same
        // intent and extras the app passed.
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /** The title bar names the page, and the page, a file the app carries, is loaded. */
    private static void assertPage(BrowserActivity page, int title, int url) throws Exception {
        assertEquals(page.getString(title), ((TextView) page.findViewById(R.id.title_textView)).getText().toString());
        String address = page.getString(url);
        // The WebView shadow records the last URL loaded, which must equal the URL resource
        // exactly.
        assertEquals(address, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        try (InputStream file = page.getAssets().open(address.substring("file:///android_asset/".length()))) {
            assertTrue(file.read() != -1);
        }
    }

    /**
     * Depth-first search in child order that returns the first SettingsItemView with a matching
     * title, or null. A view that is not a ViewGroup fails the loop condition at once, so a leaf
     * view ends its branch.
     */
    private static View row(View view, String title) {
        if (view instanceof SettingsItemView && title.equals(
                ((TextView) view.findViewById(R.id.settings_item_title)).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        // On a null result the caller's performClick throws, which fails the test.
        return null;
    }
}

package com.renvivex.swstclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.http.SignedInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.renvivex.swstclient.http.SignedInAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, as the settings' Feedback row opens it, sent to the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private SignedInAccount account;
    private FeedbackActivity activity;
    private EditText input;
    private Button submit;

    @Before
    public void setUp() throws Exception {
        account = new SignedInAccount("13800001111", "Alice");
        // openSettings and openRow are SettingsActivityTest's helpers, so a change in the settings
        // navigation breaks this setup too.
        Intent feedback = SettingsActivityTest.openRow(SettingsActivityTest.openSettings(account.launch()), R.string.app_feedback);
        activity = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        input = activity.findViewById(R.id.limit_length_edit_text);
        submit = activity.findViewById(R.id.feedback_submit);
    }

    @After
    public void tearDown() {
        account.close();
    }

    @Test
    public void textReachesTheServerWithTheTokenAndTheHotlineDials() throws Exception {
        TextView counter = activity.findViewById(R.id.text_length_limitation_view);
        // new char[450] holds 450 '\0' characters, which replace turns into 'x'; the input keeps
        // only 400 of them, and the counter shows "400/400".
        input.setText(new String(new char[450]).replace('\0', 'x'));
        assertEquals(400, input.length());
        assertEquals("400/400", counter.getText().toString());

        input.setText("The display is too dim");
        // "The display is too dim" has 22 characters, so the counter shows "22/400".
        assertEquals("22/400", counter.getText().toString());
        submit.performClick();
        // This await is SignedInAccount's static one, which polls until the success dialog exists.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.feedback_commit_success), shadowOf(success).getTitle());
        // The server stores each entry as the account number, a colon and the text.
        assertEquals("13800001111: The display is too dim", account.server.feedbackReceived().get(0));
        // A successful send clears the input.
        assertEquals("", input.getText().toString());

        TextView hotline = activity.findViewById(R.id.customer_hotline);
        ((Spanned) hotline.getText()).getSpans(0, hotline.length(), ClickableSpan.class)[0].onClick(hotline);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555 010 0100", dial.getDataString());
    }

    @Test
    public void blankTextIsRefused() {
        input.setText("   ");
        // Whitespace-only text leaves submit disabled, so submitClicked is called directly to
        // reach the handler's own check.
        assertFalse(submit.isEnabled());

        activity.submitClicked(submit);
        assertEquals(activity.getString(R.string.feedback_message_limit), ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only; no dialog is opened.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void networkFailureEndsTheLoadingWithItsMessage() throws Exception {
        // The socket binds a free port and closes when the try block ends, so the API URL points
        // at a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            SignedInAccount.pointApiClientAt("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        input.setText("hello");
        submit.performClick();
        // The click shows the loading dialog at once, before any reply.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        await(() -> !loading.isShowing());
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // On failure the text stays in the input and no success dialog appears.
        assertEquals("hello", input.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

/*
 * Exercises the settings screen under Robolectric for a signed-in account. Each test launches the
 * main screen from a fresh SignedInAccount, opens settings through the main screen's settings
 * icon, and reads or clicks rows found by their title text. The row helpers walk the menu
 * container's view tree, so they rely on each row's title and message views, not on row order. Two
 * tests cover signing out, once by the logout button and once by a session the server has ended.
 * Both expect the login screen next and the account manager to report logged out.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.view.SettingsItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.renvivex.swstclient.http.SignedInAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * A new account is built before each test and closed after it, so no test reuses another's
     * account.
     */
    private SignedInAccount account;

    @Before
    public void setUp() throws Exception {
        account = new SignedInAccount("13800002222", "Alice");
    }

    @After
    public void tearDown() {
        account.close();
    }

    @Test
    public void rowsShowNicknameAccountIdAndAdvancedCode() {
        SettingsActivity settings = openSettings(account.launch());
        assertEquals("Alice", rowValue(settings, R.string.ac_nickname));
        assertEquals("13800002222", rowValue(settings, R.string.ac_username));
        // This row is compared with the resource string, not a literal, so the check holds in any
        // locale.
        assertEquals(settings.getString(R.string.advanced_pin_code_off), rowValue(settings, R.string.advanced_pin_code_mode));
    }

    @Test
    public void aSavedNicknameShowsInItsRow() throws Exception {
        SettingsActivity settings = openSettings(account.launch());
        row(settings, R.string.ac_nickname).performClick();
        // Clicking the nickname row must start the editor for a result. The same intent is handed
        // back to receiveResult below, which delivers the result under this request code.
        ShadowActivity.IntentForResult edit = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(291, edit.requestCode);

        // The editor is built from the very intent settings sent, so it sees any extras settings
        // put in it.
        final SetNickNameActivity nickName = Robolectric.buildActivity(SetNickNameActivity.class, edit.intent).setup().get();
        ((EditText) nickName.findViewById(R.id.nickname_edit_view)).setText("Bob");
        nickName.findViewById(R.id.finish_setting).performClick();
        // The test awaits isFinishing instead of checking it at once, since the editor need not
        // finish within the click.
        await(nickName::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nickName).getResultCode());

        // Robolectric does not pass results between activities by itself. receiveResult feeds the
        // editor's result intent into settings, after which the row and the account manager must
        // both show the new name.
        shadowOf(settings).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(nickName).getResultIntent());
        assertEquals("Bob", rowValue(settings, R.string.ac_nickname));
        assertEquals("Bob", AccountManager.getInstance().getNickName());
    }

    /** The main screen closes under the login screen, and the next launch asks to log in. */
    @Test
    public void logoutLeavesOnlyTheLoginScreen() throws Exception {
        final MainActivity main = account.launch();
        SettingsActivity settings = openSettings(main);

        settings.findViewById(R.id.logout_button).performClick();
        // The logout click only opens a confirm dialog. Sign-out starts from its positive button,
        // and idling the main looper runs whatever that click posted.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The main screen's finish and the server dropping the token's session are awaited rather
        // than asserted, since they may happen after the click returns.
        await(main::isFinishing);
        await(() -> !account.server.hasSession(account.token));
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // A freshly built splash screen acts as the next launch. With no login kept, it must start
        // the login screen.
        Activity nextLaunch = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(nextLaunch).getNextStartedActivity().getComponent().getClassName());
    }

    /** A session the server no longer knows: saving a change says so, and the confirm signs out to the login screen. */
    @Test
    public void expiredSessionSignsOutToTheLoginScreen() throws Exception {
        final MainActivity main = account.launch();
        Intent edit = openRow(openSettings(main), R.string.ac_nickname);
        final SetNickNameActivity nickName = Robolectric.buildActivity(SetNickNameActivity.class, edit).setup().get();
        // The session ends on the server after the editor opens but before the save, so only the
        // save request meets the expired session.
        account.server.endSession(account.token);
        ((EditText) nickName.findViewById(R.id.nickname_edit_view)).setText("Bob");
        nickName.findViewById(R.id.finish_setting).performClick();
        // The dialog is awaited because it need not exist when the click returns. Its title must
        // be the login-expired string.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(nickName.getString(R.string.ac_login_expired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The login screen is started from the editor itself, and the main screen underneath must
        // also finish.
        assertEquals(LoginActivity.class.getName(), shadowOf(nickName).getNextStartedActivity().getComponent().getClassName());
        await(main::isFinishing);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    /** The settings screen as the main screen's settings icon opens it. */
    static SettingsActivity openSettings(MainActivity main) {
        // The assertion fails early if the settings icon starts any screen other than settings.
        main.findViewById(R.id.ic_about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the settings activity built from the captured intent through its full
        // start-up lifecycle.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The screen a settings row opens. */
    static Intent openRow(Activity settings, int title) {
        row(settings, title).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call will not see it
        // again.
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Matches a row by comparing its title text with the resource string, so a row is found by
     * what the user reads. The first match wins, and no match fails the test naming the missing
     * title.
     */
    private static SettingsItemView row(Activity activity, int title) {
        for (SettingsItemView row : rows(activity.findViewById(R.id.menu_container))) {
            if (((TextView) row.findViewById(R.id.settings_item_title)).getText().toString().equals(activity.getString(title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    /**
     * Reads the row's message view, which holds the row's value rather than its title.
     */
    private static String rowValue(Activity activity, int title) {
        return ((TextView) row(activity, title).findViewById(R.id.settings_item_msg)).getText().toString();
    }

    /**
     * Depth-first walk that collects SettingsItemView instances in child order, without looking
     * inside a found row. A view that is neither a row nor a group adds nothing, and a null view
     * gives an empty list because instanceof is false for null.
     */
    private static java.util.List<SettingsItemView> rows(android.view.View view) {
        java.util.List<SettingsItemView> rows = new java.util.ArrayList<>();
        if (view instanceof SettingsItemView) {
            rows.add((SettingsItemView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rows.addAll(rows(group.getChildAt(i)));
            }
        }
        return rows;
    }
}

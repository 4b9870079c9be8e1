/*
 * Robolectric tests drive the sign-in, registration, phone-binding, password-reset and help
 * screens against an AccountServer. Each test seeds that server with accounts and reads back its
 * SMS codes and captcha texts. Screens come from build and open, which replay the intents the app
 * started and record each controller in screens, so tearDown can destroy them newest first before
 * the server stops. The helpers look up views inside the login page's current fragment, type into
 * an input row's first EditText and tap, then idle the app so the work a tap starts has run before
 * the next check. Alert dialogs are awaited by their message and then dismissed. answered reports
 * whether a loading dialog is still up, so signIn never taps while an earlier request is waiting.
 */
package com.renvivex.swstclient.activity;

import static com.renvivex.swstclient.ConnectedApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.dialog.LoadingDialog;
import com.renvivex.swstclient.fragment.BindPhoneFragment;
import com.renvivex.swstclient.fragment.LoginHomeFragment;
import com.renvivex.swstclient.fragment.LoginPasswordFragment;
import com.renvivex.swstclient.fragment.LoginSettingsFragment;
import com.renvivex.swstclient.fragment.RegisterFragment;
import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.view.input.VerificationCodeInputText;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.accountserver.AccountServer;

/**
 * The account screens from the launcher, with the account server stand-in answering: typing into
 * the input rows and tapping the buttons as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The account strings are seeded through addAccount as account name and phone; PASSWORD is
     * stored only in its IpUtils.encodePassword form, and WRONG is any password that differs from
     * it.
     */
    private static final String PHONE = "13800001111";
    private static final String NEW_PHONE = "13900002222";
    private static final String PASSWORD = "secret1";
    private static final String WRONG = "wrong11";

    private AccountServer server;
    /**
     * Holds every controller that build set up, in build order, so later screens can be destroyed
     * before the ones that opened them.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The real port is read back with getPort, so the constructor's 0 is never used as an
        // address.
        server = new AccountServer(0);
        server.start();
        // Points the API client at this run's server before any screen exists, so every request a
        // screen sends in the test reaches it.
        SignedInAccount.pointApiClientAt("http://127.0.0.1:" + server.getPort() + "/");
        // Feeds the session singleton an empty UserInfoChangedEvent before each test, so every
        // test starts from the same session state.
        UserSession.getInstance().update(new UserInfoChangedEvent());
    }

    @After
    public void tearDown() {
        // Walks backwards so a screen is destroyed before the screens built before it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).destroy();
            } catch (RuntimeException alreadyGone) {
                // finished screens may refuse a second teardown
            }
        }
        // The server stops only after every recorded screen has been torn down.
        server.stop();
    }

    /** The login home sends an account by what the server knows of it. */
    @Test
    public void accountCheckSendsEachAccountToItsPage() throws Exception {
        // The arguments are account, phone, encoded password and nickname, as the no-phone and
        // no-nickname tests below rely on.
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        // A launch with no stored login opens the login home.
        LoginActivity login = launch();
        assertTrue(page(login) instanceof LoginHomeFragment);

        // The text "12ab" is not a phone number, so the home page answers with the phone format
        // error and stays on the same page.
        enterAccount(login, "12ab");
        awaitDialog(login, R.string.ac_login_phone_error);

        // A known account opens the password page, and its back arrow returns to the home page for
        // the next try.
        enterAccount(login, PHONE);
        await(() -> page(login) instanceof LoginPasswordFragment);
        tap(login, R.id.back_imageView);
        await(() -> page(login) instanceof LoginHomeFragment);

        // NEW_PHONE was never seeded, so the same check sends it to registration instead.
        enterAccount(login, NEW_PHONE);
        await(() -> page(login) instanceof RegisterFragment);
    }

    /** A closed account and a wrong password get their messages; the right one signs in for good. */
    @Test
    public void passwordLoginStoresTheLoginAndOpensMain() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        server.addAccount(NEW_PHONE, NEW_PHONE, IpUtils.encodePassword(PASSWORD), "Bob");
        LoginActivity login = launch();
        // The password page is reached while Bob still exists, and only then is he removed, so the
        // sign-in itself meets an account that is gone.
        openPasswordPage(login, NEW_PHONE);
        server.removeAccount(NEW_PHONE);
        signIn(login, PASSWORD);
        awaitDialog(login, R.string.ac_status_message_account_not_exit);
        tap(login, R.id.back_imageView);

        openPasswordPage(login, PHONE);
        signIn(login, WRONG);
        awaitDialog(login, R.string.ac_login_pwd_error);
        // The right password on the same page works after the error, without the page having to be
        // opened again.
        signIn(login, PASSWORD);
        await(login::isFinishing);
        assertEquals(login.getString(R.string.ac_login_success), ShadowToast.getTextOfLatestToast());
        assertFalse(open(MainActivity.class).isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // A fresh splash launch with no intent goes straight to MainActivity, which shows that the
        // login was stored.
        Activity nextLaunch = build(SplashScreenActivity.class, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(nextLaunch).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unreachable server ends the login's wait with the network error. */
    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        LoginActivity login = launch();
        openPasswordPage(login, PHONE);
        int closedPort;
        // Binding port 0 yields a free port, and the try block closes the socket, so nothing
        // listens there when the login is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The client is moved only after the account check has passed, so only the sign-in request
        // fails.
        SignedInAccount.pointApiClientAt("http://127.0.0.1:" + closedPort + "/");
        signIn(login, PASSWORD);
        awaitDialog(login, R.string.ac_network_error);
    }

    /**
     * After three wrong passwords the server asks for the picture; a tap loads another; its
     * key and text go with the login. The fourth wrong password offers the reset.
     */
    @Test
    public void captchaShownWhenAskedReloadsOnTapAndGoesWithTheLogin() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        LoginActivity login = launch();
        openPasswordPage(login, PHONE);
        // Each of the first three wrong passwords only shows the password error, with the captcha
        // row still hidden.
        for (int i = 0; i < 3; i++) {
            signIn(login, WRONG);
            awaitDialog(login, R.string.ac_login_pwd_error);
        }
        VerificationFlushInputText captcha = find(login, R.id.verification_flush_inputText);
        assertNotEquals(View.VISIBLE, captcha.getVisibility());

        // The fourth wrong password makes the server ask for the picture; a null "before" lets
        // awaitPicture accept any first drawable.
        signIn(login, WRONG);
        await(() -> captcha.getVisibility() == View.VISIBLE);
        Drawable shown = awaitPicture(captcha, null);
        ((View) captcha.getVerificationImageView().getParent()).performClick();
        shown = awaitPicture(captcha, shown);

        // The server's latest captcha text goes with the fifth wrong password, which gets the
        // reset hint and another picture.
        type(captcha, server.lastCaptchaText());
        signIn(login, WRONG);
        awaitDialog(login, R.string.ac_pwd_reset_hint);
        awaitPicture(captcha, shown);
        type(captcha, server.lastCaptchaText());
        // With the new picture's text typed in, the right password still signs in and opens the
        // main screen.
        signIn(login, PASSWORD);
        await(login::isFinishing);
        open(MainActivity.class);
    }

    /** A new phone registers with the SMS code the server sent, names itself and lands on the main screen. */
    @Test
    public void newPhoneRegistersWithTheSmsCodeThenNamesItself() throws Exception {
        LoginActivity login = launch();
        enterAccount(login, NEW_PHONE);
        // The register page asks for the SMS code by itself, so the test waits for both the page
        // and a code recorded on the server.
        await(() -> page(login) instanceof RegisterFragment && server.smsCodeFor(NEW_PHONE) != null);

        TextView agreement = find(login, R.id.protocol_textView);
        Spanned text = (Spanned) agreement.getText();
        // Clicks the agreement text's first link span directly; it must start BrowserActivity with
        // the protocol address in its "url" extra.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        assertEquals(login.getString(R.string.user_protocol_url), open(BrowserActivity.class).getIntent().getStringExtra("url"));

        // The code the server sent and a password register the phone, and setNickname then
        // finishes the signup and checks it.
        type(find(login, R.id.register_code_group), server.smsCodeFor(NEW_PHONE));
        type(find(login, R.id.register_password_group), PASSWORD);
        tap(login, R.id.register_control_textView);
        setNickname(login, "Dan");
        assertEquals("Dan", AccountManager.getInstance().getNickName());
    }

    /** An account without a nickname is asked for one at its first login. */
    @Test
    public void firstLoginAsksForANickname() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "");
        LoginActivity login = launch();
        openPasswordPage(login, PHONE);
        signIn(login, PASSWORD);
        await(() -> page(login) instanceof LoginSettingsFragment);
        // The nickname page comes before the login is stored, so AccountManager is not yet logged
        // in here.
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // Confirming with an empty nickname only shows the empty-name toast, and setNickname then
        // completes the login from the same page.
        tap(login, R.id.identity_confirm_textView);
        assertEquals(login.getString(R.string.ac_nickname_empty), ShadowToast.getTextOfLatestToast());
        setNickname(login, "Eve");
    }

    /** An account with no phone binds one, with its SMS code, before it goes on. */
    @Test
    public void accountWithoutPhoneBindsOne() throws Exception {
        // An account name with a null phone and an empty nickname needs both phone binding and a
        // nickname before it can go on.
        server.addAccount("teacher_ann", null, IpUtils.encodePassword(PASSWORD), "");
        LoginActivity login = launch();
        openPasswordPage(login, "teacher_ann");
        signIn(login, PASSWORD);
        await(() -> page(login) instanceof BindPhoneFragment);

        type(find(login, R.id.phone_input_view), NEW_PHONE);
        VerificationCodeInputText code = find(login, R.id.verification_input_view);
        // Asks for an SMS code for the phone typed just before, and the test then waits until the
        // server has one for that number.
        code.triggerGetCode();
        await(() -> server.smsCodeFor(NEW_PHONE) != null);
        type(code, server.smsCodeFor(NEW_PHONE));
        tap(login, R.id.verify_button);
        setNickname(login, "Ann");
        // After binding, the account's user name is the phone that was bound.
        assertEquals(NEW_PHONE, AccountManager.getInstance().getUserName());
    }

    /** A forgotten password is reset from the login page, then changed from settings; each new one signs in. */
    @Test
    public void forgottenPasswordResetThenChangedFromSettings() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        LoginActivity login = launch();
        openPasswordPage(login, PHONE);
        // The forget link starts ModifyPasswordActivity, which open then builds from that intent.
        tap(login, R.id.forget_textView);
        ModifyPasswordActivity reset = open(ModifyPasswordActivity.class);
        resetPassword(reset, "newpass1");
        // A successful reset finishes both the reset page and the login page and opens the main
        // screen, so the reset also signs in.
        await(() -> reset.isFinishing() && login.isFinishing());
        MainActivity main = open(MainActivity.class);

        // The about icon starts SettingsActivity, whose password row is found by its text.
        tap(main, R.id.ic_about);
        SettingsActivity settings = open(SettingsActivity.class);
        tapText(settings, R.string.ac_pwd_reset);
        ModifyPasswordActivity change = open(ModifyPasswordActivity.class);
        // The token from the reset sign-in is kept so the change can be shown to replace it with
        // one the server knows.
        String oldToken = UserSession.getInstance().getToken();
        // A second SMS code for the phone asks for the picture first.
        VerificationFlushInputText captcha = find(change, R.id.verification_flush_inputText);
        ((VerificationCodeInputText) find(change, R.id.verification_code_group)).triggerGetCode();
        await(() -> captcha.getVisibility() == View.VISIBLE);
        awaitPicture(captcha, null);
        type(captcha, server.lastCaptchaText());
        resetPassword(change, "newpass2");
        await(change::isFinishing);
        String token = UserSession.getInstance().getToken();
        assertNotEquals(oldToken, token);
        assertTrue(server.hasSession(token));
    }

    /** Once its code is sent, the reset page asks before leaving, also after a rotation. */
    @Test
    public void rotatedResetPageAsksBeforeLeavingOnceTheCodeIsSent() throws Exception {
        server.addAccount(PHONE, PHONE, IpUtils.encodePassword(PASSWORD), "Ann");
        // Built directly with the "key_phone" extra, without coming from the login page.
        ActivityController<ModifyPasswordActivity> controller = Robolectric.buildActivity(ModifyPasswordActivity.class,
                new Intent().putExtra("key_phone", PHONE)).setup();
        screens.add(controller);
        // recreate replaces the activity as a rotation would, so the screen is read from the
        // controller only afterwards.
        controller.recreate();
        ModifyPasswordActivity reset = controller.get();
        ((VerificationCodeInputText) find(reset, R.id.verification_code_group)).triggerGetCode();
        // Waits for both the SMS code and the end of the loading dialog, so the request is done
        // before back is pressed.
        await(() -> server.smsCodeFor(PHONE) != null && answered());
        // Clears the recorded dialogs, so the dialog found after back can only come from that tap.
        ShadowAlertDialog.reset();
        tap(reset, R.id.back_imageView);
        // Back only asks for confirmation, and the page stays open.
        assertFalse(reset.isFinishing());
        awaitDialog(reset, R.string.ac_verif_code_back_tips);
    }

    /**
     * The code help opens from the reset page, the email help from the password page once
     * an email account's wrong passwords run out, and the account closing page's hotline dials.
     */
    @Test
    public void helpPagesOpenFromTheirLinks() throws Exception {
        // An email address with no phone, so the wrong-password path ends in the email help rather
        // than the phone reset.
        server.addAccount("ann@school.cn", null, IpUtils.encodePassword(PASSWORD), "Ann");
        LoginActivity login = launch();
        openPasswordPage(login, "ann@school.cn");
        tap(login, R.id.forget_textView);
        // The code help link on the reset page starts VerificationHelpActivity.
        tap(open(ModifyPasswordActivity.class), R.id.check_fail_textView);
        assertHelp(open(VerificationHelpActivity.class), R.string.ac_verif_code_help_content);

        // The same count as the captcha test: three errors, a fourth try that brings the picture,
        // and a fifth with its text that ends in a dialog.
        for (int i = 0; i < 3; i++) {
            signIn(login, WRONG);
            awaitDialog(login, R.string.ac_login_pwd_error);
        }
        VerificationFlushInputText captcha = find(login, R.id.verification_flush_inputText);
        signIn(login, WRONG);
        await(() -> captcha.getVisibility() == View.VISIBLE);
        awaitPicture(captcha, null);
        type(captcha, server.lastCaptchaText());
        signIn(login, WRONG);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's positive button starts EmailAccountForgetPasswordActivity, and idle lets
        // that start go through first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectedApp.idle();
        assertHelp(open(EmailAccountForgetPasswordActivity.class), R.string.ac_email_help_content);

        // The account closing page is built on its own, with a null intent.
        AccountCancellationActivity closing = build(AccountCancellationActivity.class, null);
        TextView hotline = find(closing, R.id.hotLineTV);
        Spanned text = (Spanned) hotline.getText();
        // The hotline's first link span, clicked directly, must start a dial intent with this
        // exact data string.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(hotline);
        Intent dial = shadowOf(closing).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400 000 0000", dial.getDataString());
    }

    /**
     * The help screens are told apart by the text in their content view.
     */
    private static void assertHelp(Activity help, int content) {
        assertEquals(help.getString(content), ((TextView) find(help, R.id.help_content_textView)).getText().toString());
    }

    /**
     * With no stored login the splash screen starts LoginActivity, which open then builds.
     */
    private LoginActivity launch() throws Exception {
        build(SplashScreenActivity.class, null);
        return open(LoginActivity.class);
    }

    /**
     * setup takes the screen through create, start and resume, and idle then runs what those steps
     * queued.
     */
    private <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        ConnectedApp.idle();
        return controller.get();
    }

    /** Builds the next screen of this class that the app started, as Android would. */
    private <T extends Activity> T open(Class<T> screen) {
        // Takes started intents from the application's queue and throws away those for other
        // classes, so they are gone for any later open.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Fails with the class name once the queue is empty before a match is found.
            assertTrue("not started: " + screen.getSimpleName(), intent != null);
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        return build(screen, intent);
    }

    /**
     * The fragment now in the login content container, or null if none is there.
     */
    private static Fragment page(LoginActivity login) {
        return login.getFragmentManager().findFragmentById(R.id.activity_login_content);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(Activity screen, int id) {
        // On the login screen only the current page's views are searched, so ids from pages no
        // longer shown are not found; other screens search their whole window.
        View root = screen instanceof LoginActivity ? page((LoginActivity) screen).getView() : screen.getWindow().getDecorView();
        return (V) root.findViewById(id);
    }

    /**
     * Idles after the click so that work posted by the click handler has run before the caller
     * checks anything.
     */
    private static void tap(Activity screen, int id) {
        find(screen, id).performClick();
        ConnectedApp.idle();
    }

    /** Taps the row or link that shows this text. */
    private static void tapText(Activity screen, int text) {
        // The matching view is often a label, so the loop climbs to the nearest ancestor that has
        // a click listener.
        View view = withText(screen.getWindow().getDecorView(), screen.getString(text));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ConnectedApp.idle();
    }

    /**
     * Depth-first in child order; the first TextView whose text equals the string wins, and null
     * means no match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into an input row's field. */
    private static void type(View row, String text) {
        // setText fires the field's text watchers, and no idle follows.
        editText(row).setText(text);
    }

    /**
     * Depth-first search for the first EditText in the row, which may be the view itself; null if
     * there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof EditText || child instanceof ViewGroup) {
                EditText found = editText(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void enterAccount(LoginActivity login, String account) {
        type(find(login, R.id.account_input_view), account);
        tap(login, R.id.login_control_textView);
    }

    private static void openPasswordPage(LoginActivity login, String account) throws Exception {
        // Waits for the home page first, so the helper also works right after a back tap from
        // another page.
        await(() -> page(login) instanceof LoginHomeFragment);
        enterAccount(login, account);
        await(() -> page(login) instanceof LoginPasswordFragment);
    }

    private static void signIn(LoginActivity login, String password) throws Exception {
        // Waits until no loading dialog is up, then clears the recorded alert dialogs so
        // awaitDialog only sees dialogs from this tap.
        await(LoginActivityTest::answered);
        ShadowAlertDialog.reset();
        type(find(login, R.id.login_password_inputView), password);
        tap(login, R.id.login_textView);
    }

    /** The first-login nickname page takes the name and opens the main screen, signed in. */
    private void setNickname(LoginActivity login, String nickName) throws Exception {
        // Waits for the nickname page, so it serves both new registrations and first logins.
        await(() -> page(login) instanceof LoginSettingsFragment);
        type(find(login, R.id.username_inputView), nickName);
        tap(login, R.id.identity_confirm_textView);
        await(login::isFinishing);
        assertFalse(open(MainActivity.class).isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
    }

    /** Gets an SMS code for the prefilled phone and sets the new password with it. */
    private void resetPassword(ModifyPasswordActivity screen, String password) throws Exception {
        ((VerificationCodeInputText) find(screen, R.id.verification_code_group)).triggerGetCode();
        // The code is always read for PHONE, so this helper only fits screens prefilled with that
        // number.
        await(() -> server.smsCodeFor(PHONE) != null);
        type(find(screen, R.id.verification_code_group), server.smsCodeFor(PHONE));
        type(find(screen, R.id.set_password_group), password);
        tap(screen, R.id.reset_password_action_view);
    }

    private static void awaitDialog(Activity screen, int message) throws Exception {
        String text = screen.getString(message);
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null", which can never equal a resource
            // text.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Dismissed, so the next wait cannot match the same dialog again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** No loading dialog is up: the requests the screen waits for are answered. */
    private static boolean answered() {
        // A LoadingDialog that is still showing means a request is still waiting.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog && dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** Waits for Glide to put a picture other than the one shown before into the captcha row. */
    private static Drawable awaitPicture(VerificationFlushInputText captcha, Drawable before) throws Exception {
        await(() -> {
            Drawable now = captcha.getVerificationImageView().getDrawable();
            // Compares by identity, so a reload counts once the image view holds a different
            // drawable object and no loading dialog is left.
            return now != null && now != before && answered();
        });
        return captcha.getVerificationImageView().getDrawable();
    }
}

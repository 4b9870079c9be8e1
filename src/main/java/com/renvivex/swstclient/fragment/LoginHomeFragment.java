/*
 * Runs the first login step. The account the user enters is checked against phone, account id and
 * student code patterns, and then against the server's register check. A registered account moves
 * on to the password screen, an unregistered phone number moves on to registration, and any other
 * unregistered account gets an error dialog. Separately, an auth state callback set in
 * onCreateView reveals a quick-login logo when an authorized app is reported; tapping it logs in
 * with that app, fetches user info and opens MainActivity. A shared focusRunnable puts focus and
 * the keyboard on the account field after resume and after an error dialog, but skips the keyboard
 * while a dialog is open.
 */
package com.renvivex.swstclient.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.library.authlogin.AuthApplication;
import com.renvivex.library.authlogin.AuthManager;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.action2.ActionHandler;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.model.user.http.exist.UserExistResponseInfo;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.RegexUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.InputTextFixView;
import com.renvivex.swstclient.view.input.ClearableInputView;

import java.util.List;

public class LoginHomeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LoginHomeFragment.class.getSimpleName();

    private static final int MAX_INPUT_LENGTH = 50;
    /**
     * The delay before focusRunnable runs, used both on resume and after an error dialog.
     */
    private static final int DELAY_MILLIS = 300;

    private View rootView;
    private LoginActivity loginActivity;
    private ClearableInputView accountInputView;
    private TextView loginButton;
    private ImageView logoImageView;
    /**
     * The last error dialog from showErrorDialog. It is kept so focusRunnable can avoid raising
     * the keyboard over it, and it is cleared in onDestroyView.
     */
    private Dialog dialog;
    private View authView;
    /**
     * The first authorized app reported by AuthManager; quickLogin does nothing until it is set.
     */
    private AuthApplication authApp;
    private InputTextFixView scrollView;

    /**
     * The same instance is posted every time, so quickLogin can cancel a pending run with
     * removeCallbacks before leaving for MainActivity.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            accountInputView.requestFocus();
            if (!isKeyboardShowing() && !isDialogShowing()) {
                ScreenUtils.showSoftInput();
            }
        }
    };

    public static LoginHomeFragment newInstance() {
        return new LoginHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_homepage, container, false);
        initViews();
        // The callback only logs when the current app is not authorized, then still goes on to the
        // list check. A non-empty list puts the first entry's icon on the logo, makes the auth
        // area visible and asks the scroll view to lay out again for the new content.
        AuthManager.setAuthStateCallback(new AuthManager.AuthStateCallback() {
            @Override
            public void onAuthResult(AuthApplication authApplication,
                    List<AuthApplication> authorized) {
                if ((authApplication == null) || !authApplication.isAuthorized()) {
                    Logger.debug(TAG, "onStateReturned not authorized");
                }
                if (authorized.isEmpty()) {
                    Logger.debug(TAG, "onStateReturned not authorized apps");
                }
                else {
                    authApp = authorized.get(0);
                    logoImageView.setImageDrawable(authApp.getApplicationIcon());
                    authView.setVisibility(View.VISIBLE);
                    scrollView.requestLayout();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestFocusDelayed();
    }

    private void initViews() {
        // Read while onCreateView runs, so the fragment must already be attached to a
        // LoginActivity.
        loginActivity = (LoginActivity) getActivity();
        accountInputView = (ClearableInputView) rootView.findViewById(R.id.account_input_view);
        loginButton = (TextView) rootView.findViewById(R.id.login_control_textView);
        accountInputView.setTitleText(R.string.ac_username);
        accountInputView.setHintText(R.string.ac_account_number);
        accountInputView.setCustomInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        accountInputView.setMaxLength(MAX_INPUT_LENGTH);
        accountInputView.setClearType("account");
        loginButton.setOnClickListener(this);
        logoImageView = (ImageView) rootView.findViewById(R.id.iv_auth_logo);
        logoImageView.setOnClickListener(this);
        authView = rootView.findViewById(R.id.lt_auth);
        scrollView = (InputTextFixView) rootView.findViewById(R.id.scroll_view);
        scrollView.setObserveView(logoImageView);

        // 给用户设置默认推荐用户名
        String user = PrefsUtils.getString("username");
        // The name is the one BindPhoneFragment stores after binding. The cursor is put at its end
        // so typing continues after it.
        if (!TextUtils.isEmpty(user)) {
            accountInputView.setContent(user);
            accountInputView.setSelection(user.length());
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private boolean isKeyboardShowing() {
        return ScreenUtils.isSoftInputShown(loginActivity.getWindow().getDecorView());
    }

    /**
     * Returns early while the views or the activity are unset, so a call before initViews posts
     * nothing.
     */
    private void requestFocusDelayed() {
        if (accountInputView == null || loginActivity == null) {
            return;
        }
        accountInputView.postDelayed(focusRunnable, DELAY_MILLIS);
    }

    private void showRegister(String username) {
        postEvent(new EventMessage(ActionHandler.actionShowRegister), username);
    }

    /**
     * Reached only for accounts the server reports as unregistered. A phone number goes to
     * registration and a student code gets its own error; anything else, such as an account id,
     * gets the phone error dialog.
     */
    private void submitAccount() {
        String account = accountInputView.getContent();
        if (RegexUtils.isPhoneNumber(account)) {
            showRegister(account);
        } else if (RegexUtils.isStudentCode(account)) {
            showErrorDialog(getString(R.string.ac_student_code_error));
        } else {
            showErrorDialog(getString(R.string.ac_login_phone_error));
        }
    }

    private void checkAccountRegistered(String account) {
        Logger.debug(TAG, "onCheckRegisterAction");
        // The reply listener travels with this request rather than being a listener registered for
        // the whole fragment.
        sendRequest(new EventMessage(UserActionHandler.ACTION_CHECK_REGISTER),
                new EventListener() {
                    @Override
                    public void onEvent(EventMessage message, Object... data) {
                        if (message != null && message.getAction() != null &&
                                isAction(message, UserActionHandler.ACTION_CHECK_REGISTER)) {
                            onCheckRegisterResponse(data);
                        }
                    }
                }, account);
    }

    /**
     * Dismisses the loading shown by onNextClicked before branching. Status 0 with an existing
     * user posts actionShowPassword with the current field text rather than the account that was
     * checked. Status 0 without a user falls to submitAccount, and any other status goes to
     * showErrorByCode.
     */
    private void onCheckRegisterResponse(Object... data) {
        DialogUtils.dismissLoading();
        UserExistResponseInfo info = (UserExistResponseInfo) data[0];
        Logger.debug(TAG, "onCheckRegisterResponse: " + info.getStatusCode());
        if (info.getStatusCode() == 0) {
            if (info.getData().isExist()) {
                Logger.debug(TAG, "onCheckRegisterResponse ACTION_SHOW_PASSWORD");
                postEvent(new EventMessage(ActionHandler.actionShowPassword),
                        accountInputView.getContent());
            } else {
                submitAccount();
            }
        } else {
            LoginHelper.showErrorByCode(info.getStatusCode());
        }
    }

    /**
     * The returned dialog is stored for isDialogShowing, and the Runnable handed to it posts the
     * delayed focus request again.
     */
    private void showErrorDialog(String message) {
        dialog = DialogUtils.showConfirmDialog(loginActivity, message,
                getString(R.string.settings_confirm),
                new Runnable() {
                    @Override
                    public void run() {
                        requestFocusDelayed();
                    }
                });
    }

    private boolean isValidAccount(String account) {
        return RegexUtils.isPhoneNumber(account)
                || RegexUtils.isAccountId(account)
                || RegexUtils.isStudentCode(account);
    }

    /**
     * Empty input only shows a toast. Input that matches none of the three patterns gets the phone
     * error dialog without any request, while a match shows loading and starts the register check.
     * For example, an unregistered phone number passes here, comes back as not existing and ends
     * in showRegister.
     */
    private void onNextClicked() {
        Analytics.trackEvent("client_account_input_next");
        String account = accountInputView.getContent();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show(loginActivity,
                    getString(R.string.ac_account_number_empty));
        } else {
            if (isValidAccount(account)) {
                DialogUtils.showLoading(getActivity(), loginActivity);
                checkAccountRegistered(account);
            } else {
                showErrorDialog(getString(R.string.ac_login_phone_error));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_control_textView:
                onNextClicked();
                ScreenUtils.hideSoftInput(getActivity());
                break;
            case R.id.login_right_imageView:
                accountInputView.clearInput();
                break;
            case R.id.iv_auth_logo:
                quickLogin();
                break;
            default:
                break;
        }
    }

    /**
     * On SSO success, the quick-login flag is saved and the token is sent with
     * ACTION_GET_USER_INFO. A 0 in data[0] cancels any pending focusRunnable and hides the
     * keyboard so neither acts on the finishing activity, then opens MainActivity and finishes
     * LoginActivity. Other results show a network error toast, a login error shows a failure
     * toast, and a cancel only logs.
     */
    private void quickLogin() {
        if (authApp != null) {
            Logger.debug(TAG, "onRenvivexAuth");
            authApp.login(new AuthManager.LoginCallback() {
                @Override
                public void onLoginSuccess(String ssoToken) {
                    Logger.debug(TAG, "onSuccess: " + ssoToken);
                    PrefsUtils.putBoolean("key_is_quick_login", true);
                    DialogUtils.showLoading(getActivity(), loginActivity);
                    sendRequest(new EventMessage(UserActionHandler.ACTION_GET_USER_INFO),
                            new EventListener() {
                                @Override
                                public void onEvent(EventMessage message, Object... data) {
                                    DialogUtils.dismissLoading();
                                    if ((int) data[0] == 0) {
                                        accountInputView.removeCallbacks(focusRunnable);
                                        ScreenUtils.hideSoftInput(loginActivity);
                                        ToastUtils.show(loginActivity, R.string.ac_login_success);
                                        loginActivity.startActivity(new Intent(loginActivity,
                                                MainActivity.class));
                                        loginActivity.finish();
                                    } else {
                                        ToastUtils.show(loginActivity, R.string.ac_network_error);
                                    }
                                }
                            }, ssoToken);
                }

                @Override
                public void onLoginError(int errorCode) {
                    Logger.debug(TAG, "onFailure: " + errorCode);
                    ToastUtils.show(loginActivity, R.string.quick_login_failure);
                }

                @Override
                public void onLoginCancelled() {
                    Logger.debug(TAG, "onCancel");
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the dialog reference after the view is gone means isDialogShowing reports false
        // for a new view.
        dialog = null;
    }
}

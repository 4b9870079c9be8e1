/*
 * Shows the password login screen for an account passed in the "key_phone" argument and sends an
 * ACTION_LOGIN event carrying the encoded password and, when one is typed, the picture code. A
 * login click passes local checks in onClick, shows a loading dialog and posts the event. The
 * reply comes back through eventObserver into handleLoginResult, which hides the dialog and hands
 * any nonzero code to handleLoginError. pwdErrorCount is the state shared across replies: it
 * counts wrong-password replies and, past three, swaps the plain error dialog for a reset prompt.
 * initViews runs from onActivityCreated and must finish before any click or event, since the
 * handlers use the view fields it fills.
 */
package com.renvivex.swstclient.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.activity.EmailAccountForgetPasswordActivity;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.ModifyPasswordActivity;
import com.renvivex.swstclient.listener.Refreshable;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.RegexUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.InputTextFixView;
import com.renvivex.swstclient.view.input.BaseInputView;
import com.renvivex.swstclient.view.input.PasswordInputView;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

/**
 * 密码登录页面
 */
public class LoginPasswordFragment extends BaseVerificationFragment implements View.OnClickListener {
    public static final String TAG = LoginPasswordFragment.class.getSimpleName();
    /**
     * Number of wrong-password replies that get the plain error dialog; from the fourth one on,
     * handlePasswordError offers a password reset instead.
     */
    private static final int MAX_PWD_ERRORS = 3;

    private View rootView;
    private String phone;
    private InputTextFixView scrollView;

    private Refreshable listener;
    /**
     * Counts wrong-password (10409) replies since the view was created or since the last
     * ACTION_LOGIN reply with code 0.
     */
    private int pwdErrorCount;

    private LoginActivity activity;
    private BaseInputView accountInput;
    private PasswordInputView passwordInput;
    private TextView loginButton, forgetView;
    private ImageView backView;

    public static LoginPasswordFragment newInstance() {
        return new LoginPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_password, container, false);
        // Reset here so a recreated view starts counting wrong passwords from zero again.
        pwdErrorCount = 0;
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // The host context must implement Refreshable, otherwise this cast throws
            // ClassCastException; goBack uses it to leave this screen.
            listener = (Refreshable) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // LOGIN, LOGIN_SUCCESS and NETWORK_FAILED are acted on in eventObserver; the other actions
        // are received and ignored. onDestroyView must unregister this same set.
        registerListener(eventObserver, UserActionHandler.ACTION_LOGIN, UserActionHandler.ACTION_LOGIN_SUCCESS,
                UserActionHandler.ACTION_GET_USER_INFO, UserActionHandler.ACTION_NETWORK_FAILED, UserActionHandler.ACTION_LOGOUT);
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        // Assumes the host is LoginActivity; it is used for toasts, the loading dialog and for
        // finishing after a successful login.
        activity = (LoginActivity) getActivity();

        initBackButton();
        initAccountView();
        initPasswordView();
        initLoginButton();
        initForgetButton();

        scrollView = (InputTextFixView) rootView.findViewById(R.id.test_scroll_view);
        scrollView.setObserveView(forgetView);

        // The flag is read once and then removed, so it applies to this view creation alone.
        if (PrefsUtils.getBoolean("key_is_picture_code_show")) {
            showCaptchaInput();
        }

        PrefsUtils.remove("key_is_picture_code_show");
    }

    /**
     * 初始化返回按钮
     */
    private void initBackButton() {
        backView = (ImageView) rootView.findViewById(R.id.back_imageView);
        rootView.findViewById(R.id.title_textView).setVisibility(View.GONE);
        backView.setOnClickListener(this);
    }

    /**
     * 初始化账号输入框
     */
    private void initAccountView() {
        accountInput = (BaseInputView) rootView.findViewById(R.id.login_baseInputView);

        // getArguments() must be non-null; the same phone value is sent with the login and passed
        // on to the reset-password screen.
        phone = getArguments().getString("key_phone");

        accountInput.disableEdit();
        accountInput.setLineVisibility(false);
        // Phone numbers are split 3-4-rest for display, e.g. 13812345678 becomes "138 1234 5678";
        // other accounts, such as email addresses, are shown unchanged.
        if (RegexUtils.isPhoneNumber(phone)) {
            accountInput.setTitleText(getString(R.string.ac_login_tips, phone.substring(0, 3) + " " +
                    phone.substring(3, 7) + " " + phone.substring(7)));
        } else {
            accountInput.setTitleText(getString(R.string.ac_login_tips, phone));
        }

    }

    /**
     * 初始化密码输入框
     */
    private void initPasswordView() {
        passwordInput = (PasswordInputView) rootView.findViewById(R.id.login_password_inputView);

        passwordInput.setTitleText(R.string.ac_pwd);
        passwordInput.setHintText(R.string.ac_pwd_tips);
        passwordInput.setPasswordType("login");
        passwordInput.setClearType("password");
    }

    /**
     * 初始化登录按钮
     */
    private void initLoginButton() {
        loginButton = (TextView) rootView.findViewById(R.id.login_textView);
        loginButton.setOnClickListener(this);
    }

    /**
     * 初始化忘记密码按钮
     */
    private void initForgetButton() {
        forgetView = (TextView) rootView.findViewById(R.id.forget_textView);
        forgetView.setOnClickListener(this);
    }

    /**
     * The account field cannot be edited, so focus goes straight to the password on the first
     * start.
     */
    @Override
    protected void onFirstStart() {
        passwordInput.requestInputFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_imageView:
                goBack();
                break;
            // 忘记密码
            case R.id.forget_textView:
                Analytics.trackEvent("client_account_forget");

                openResetPassword();
                break;
            // 登陆
            case R.id.login_textView:
                reportLoginEvent();

                // The click has already been reported to Analytics, even when this check or the
                // password check below stops the login.
                if (isCaptchaVisible() && TextUtils.isEmpty(getCaptchaContent())) {
                    ToastUtils.show(activity, R.string.ac_image_verif_code_empty);
                    return;
                }
                // When LoginHelper.checkResetPassword returns false, nothing is posted and no
                // loading dialog is shown.
                if (LoginHelper.checkResetPassword(activity, passwordInput.getContent())) {
                    // captcha holds the typed picture-code text. When it is empty, the login
                    // goes out without the two captcha arguments.
                    String captcha = getCaptchaContent();

                    // This dialog is dismissed by handleLoginResult, by onLoginSuccess or by the
                    // network-failure branch of eventObserver.
                    DialogUtils.showLoading(activity, activity);
                    ScreenUtils.hideSoftInput(activity);

                    if (TextUtils.isEmpty(captcha)) {
                        // The content order is phone, then the password passed through
                        // IpUtils.encodePassword, then the captcha key and text when they are
                        // present.
                        postEvent(new EventMessage(UserActionHandler.ACTION_LOGIN), phone,
                                IpUtils.encodePassword(passwordInput.getContent()));
                    } else {
                        postEvent(new EventMessage(UserActionHandler.ACTION_LOGIN), phone,
                                IpUtils.encodePassword(passwordInput.getContent()), getCaptchaKey(), captcha);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 返回
     */
    private void goBack() {
        // Back asks the host to refresh; if no Refreshable was attached, the click does nothing.
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * 埋点
     */
    private void reportLoginEvent() {
        Analytics.trackEvent("client_account_login");
    }

    /**
     * 忘记密码
     */
    private void openResetPassword() {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);

        // The reset screen gets the same account under "key_phone", so the user does not type it
        // again.
        intent.putExtra("key_phone", phone);
        intent.putExtra("key_title_bar", 0);
        startActivity(intent);
    }

    /**
     * 登录失败
     *
     * @param errorCode 错误代码
     */
    private void handleLoginError(int errorCode) {
        // Codes that the base class handles as captcha errors stop here; only the rest reach the
        // switch.
        if (handleCaptchaError(errorCode)) {
            return;
        }

        switch (errorCode) {
            // 登陆密码错误
            case 10409:
                handlePasswordError();
                passwordInput.requestInputFocus();
                // After a wrong password the picture code is refreshed, so the next attempt uses a
                // new image.
                refreshCaptcha();
                break;
            // 登陆账号不存在
            case 10410:
                showErrorDialog(R.string.ac_status_message_account_not_exit);
                accountInput.requestInputFocus();
                break;
            default:
                // Any code not matched above gets the generic network error message.
                showErrorDialog(R.string.ac_network_error);
                refreshCaptcha();
                break;
        }
    }

    /**
     * 密码错误
     */
    private void handlePasswordError() {
        // Traced: replies 1 to 3 raise the count to 1..3 and show ac_login_pwd_error; the fourth
        // makes it 4 > 3, so accounts containing "@" get the email reset dialog and others the
        // normal one.
        if (++pwdErrorCount <= MAX_PWD_ERRORS) {
            showErrorDialog(R.string.ac_login_pwd_error);
        } else if (phone.contains("@")) {
            // 用户使用邮箱登录
            showEmailResetDialog();
        } else {
            showResetPasswordDialog();
        }
    }

    /**
     * 重置密码弹框
     */
    private void showResetPasswordDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.ac_pwd_reset_hint).setPositiveButton(R.string.ac_pwd_reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Analytics.trackEvent("client_account_reset_prepare");

                        openResetPassword();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.trackEvent("client_account_reset_cancel");
            }
        }).create().show();
    }

    /**
     * 邮箱登录重置密码弹框
     */
    private void showEmailResetDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.ac_pwd_reset_hint).setPositiveButton(R.string.ac_pwd_howreset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Analytics.trackEvent("client_account_email_reset");
                        // Opens the email reset screen without passing the account, unlike
                        // openResetPassword.
                        startActivity(new Intent(getActivity(), EmailAccountForgetPasswordActivity.class));
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * 登录结果处理
     *
     * @param errorCode 错误代码
     */
    private void handleLoginResult(int errorCode) {
        DialogUtils.dismissLoading();

        // Code 0 only clears the error count; the move to MainActivity happens when
        // ACTION_LOGIN_SUCCESS arrives.
        if (errorCode == 0) {
            pwdErrorCount = 0;
        } else {
            handleLoginError(errorCode);
        }
    }

    /**
     * 登录成功，跳转页面
     */
    private void onLoginSuccess() {
        DialogUtils.dismissLoading();
        ToastUtils.show(activity, R.string.ac_login_success);

        activity.startActivity(new Intent(activity, MainActivity.class));
        // Finishing LoginActivity takes the login screens off the back stack, so Back from
        // MainActivity does not return here.
        activity.finish();
    }

    @NonNull
    @Override
    protected VerificationFlushInputText getCaptchaInputView() {
        // Looked up from rootView on each call, so it is valid only while the view exists.
        return (VerificationFlushInputText) rootView.findViewById(R.id.verification_flush_inputText);
    }

    @NonNull
    @Override
    protected View getAnchorView() {
        return passwordInput;
    }

    private EventListener eventObserver = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... content) {
            // Messages without an action are dropped before any branch is tested.
            if (message == null || message.getAction() == null) {
                return;
            }

            // For ACTION_LOGIN, content[0] must be an Integer error code; the unboxing cast throws
            // on null or any other type.
            if (isAction(message, UserActionHandler.ACTION_LOGIN)) {
                // 登录密码
                handleLoginResult((int) content[0]);
            } else if (isAction(message, UserActionHandler.ACTION_LOGIN_SUCCESS)) {
                // 登陆成功
                onLoginSuccess();
            } else if (isAction(message, UserActionHandler.ACTION_NETWORK_FAILED)) {
                // Not handleLoginResult: its picture reload would fail again and come back here.
                DialogUtils.dismissLoading();
                showErrorDialog(R.string.ac_network_error);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // These are the same five actions passed to registerListener in onActivityCreated.
        unregisterListener(UserActionHandler.ACTION_LOGIN, UserActionHandler.ACTION_LOGIN_SUCCESS, UserActionHandler.ACTION_GET_USER_INFO,
                UserActionHandler.ACTION_NETWORK_FAILED, UserActionHandler.ACTION_LOGOUT);
        super.onDestroyView();
    }
}

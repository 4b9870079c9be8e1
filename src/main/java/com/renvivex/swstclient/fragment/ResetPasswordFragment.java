/*
 * Collects an account, an SMS code and a new password to reset a password, with the image captcha
 * supplied by the base class. The get-code button runs requestVerificationCode, which checks the
 * account and posts CHECK_REGISTER; handleUserExistResult then offers email reset or registration,
 * or posts CHECK_CODE, and handleVerificationResult starts the countdown and sets codeSent on
 * status 0. The reset button posts RESET_PASSWORD with the encoded password; on success
 * handleResetResult posts LOGIN with the same credentials, and the LOGIN event closes the host
 * activity. The host must be a ModifyPasswordActivity, and the listener lives from
 * onActivityCreated to onDestroyView.
 */
package com.renvivex.swstclient.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.activity.EmailAccountForgetPasswordActivity;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.ModifyPasswordActivity;
import com.renvivex.swstclient.activity.VerificationHelpActivity;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.model.user.http.exist.UserExistResponseInfo;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.RegexUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.input.ClearableInputView;
import com.renvivex.swstclient.view.input.PasswordInputView;
import com.renvivex.swstclient.view.input.VerificationCodeInputText;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

/**
 * 找回密码取确认模块
 */
public class ResetPasswordFragment extends BaseVerificationFragment implements View.OnClickListener {

    /**
     * Text length at which the SMS code field hands focus to the password field.
     */
    private static final int CODE_LENGTH = 6;

    private View rootView;
    private ClearableInputView phoneInput;
    private VerificationCodeInputText verificationInput;
    private PasswordInputView passwordInput;
    /**
     * Cast from the host in onActivityCreated and used as context and loading-dialog owner, so it
     * is null before then.
     */
    private ModifyPasswordActivity activity;

    /**
     * Set when a code request returns status 0 and never cleared while the fragment lives.
     */
    private boolean codeSent;

    /**
     * Each action carries a different first param: CHECK_REGISTER a UserExistResponseInfo,
     * RESET_PASSWORD and CHECK_CODE an int status; LOGIN's params aren't read.
     */
    private EventListener listener = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... params) {
            if (message == null || message.getAction() == null) {
                return;
            }

            if (isAction(message, UserActionHandler.ACTION_CHECK_REGISTER)) {
                handleUserExistResult((UserExistResponseInfo) params[0]);
            } else if (isAction(message, UserActionHandler.ACTION_RESET_PASSWORD)) {
                handleResetResult((int) params[0]);
            } else if (isAction(message, UserActionHandler.ACTION_CHECK_CODE)) {
                handleVerificationResult((int) params[0]);
            } else if (isAction(message, UserActionHandler.ACTION_LOGIN)) {
                // Any LOGIN event, including the one posted after a successful reset, closes the
                // host; the null check covers events before onActivityCreated.
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    };

    public static ResetPasswordFragment newInstance(String phone) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        // initPhoneInput reads this key to prefill the account field.
        args.putString("key_phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs straight after inflating, so rootView is ready when the base class later
        // calls getCaptchaInputView.
        rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs first so the base class sets up the captcha input and its listener before this
        // fragment's listener is registered.
        super.onActivityCreated(savedInstanceState);
        activity = (ModifyPasswordActivity) getActivity();

        // Focus on the code field is requested 200 ms after posting rather than at once.
        verificationInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificationInput.requestInputFocus();
            }
        }, 200);

        registerListener(listener, UserActionHandler.ACTION_CHECK_REGISTER,
                UserActionHandler.ACTION_RESET_PASSWORD,
                UserActionHandler.ACTION_CHECK_CODE,
                UserActionHandler.ACTION_LOGIN);
    }

    /**
     * 初始化控件属性
     */
    private void initViews() {
        initPhoneInput();
        initVerificationInput();
        initPasswordInput();

        rootView.findViewById(R.id.reset_password_action_view).setOnClickListener(this);
        rootView.findViewById(R.id.check_fail_textView).setOnClickListener(this);

    }

    private void initPhoneInput() {
        phoneInput = (ClearableInputView) rootView.findViewById(R.id.account_group);
        phoneInput.setTitleText(R.string.ac_phone_number);
        phoneInput.setHintText(R.string.ac_phone_number_error);
        // The account is prefilled from the key_phone argument and the cursor is put at its end.
        phoneInput.setContent(getArguments().getString("key_phone"));
        phoneInput.setSelection(phoneInput.getContent().length());
        phoneInput.setCustomInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInput.setClearType("account");
    }

    private void initVerificationInput() {
        verificationInput = (VerificationCodeInputText) rootView.findViewById(R.id.verification_code_group);
        verificationInput.setTitleText(R.string.ac_verif_code);
        verificationInput.setHintText(R.string.ac_verif_code_tips);
        verificationInput.setClearType("code");
        verificationInput.setVerificationType("reset");
        verificationInput.setOnVerificationCodeGetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode();
            }
        });
        verificationInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves only when the text is exactly CODE_LENGTH long, e.g. on typing the
                // sixth digit; shorter or longer text leaves focus where it is.
                if (s != null && s.length() == CODE_LENGTH) {
                    passwordInput.requestFocus();
                }
            }
        });
    }

    private void initPasswordInput() {
        passwordInput = (PasswordInputView) rootView.findViewById(R.id.set_password_group);
        passwordInput.setTitleText(R.string.ac_new_pwd);
        passwordInput.setHintText(R.string.ac_pwd_tips);
        passwordInput.setClearType("password");
        passwordInput.setPasswordType("reset");
    }

    /**
     * 请求验证码，先校验帐号是否存在
     */
    private void requestVerificationCode() {
        String account = phoneInput.getContent();

        // checkAccountNumber returns false for a bad account, and then nothing is posted.
        if (!LoginHelper.checkAccountNumber(activity, account)) {
            return;
        }

        // A visible but empty captcha stops the request before any loading dialog appears.
        if (isCaptchaVisible() && TextUtils.isEmpty(getCaptchaContent())) {
            Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog stays up across CHECK_REGISTER and, on the phone path, until
        // handleVerificationResult, unless the captcha is found empty by then.
        DialogUtils.showLoading(activity, activity);
        postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_REGISTER), account);
    }

    /**
     * 验证帐号、验证码，重置密码的输入情况
     *
     * @param account  输入帐号
     * @param code     输入验证码
     * @param password 输入密码
     * @return true，正确
     */
    private boolean validateInputs(String account, String code, String password) {
        // Checks run left to right and stop at the first that fails, so later checks don't run
        // after an earlier one fails.
        return LoginHelper.checkAccountNumber(activity, account)
                && !LoginHelper.checkVerifCode(activity, code)
                && LoginHelper.checkResetPassword(activity, password);
    }

    /**
     * 重置密码
     */
    private void resetPassword() {
        // Tracked on every press, before the inputs are validated.
        Analytics.trackEvent("client_account_reset_determine");
        String account = phoneInput.getContent();
        String code = verificationInput.getContent();
        String password = passwordInput.getContent();

        if (!validateInputs(account, code, password)) {
            return;
        }

        DialogUtils.showLoading(activity, activity);
        // Arguments go in the order account, encoded password, SMS code.
        postEvent(new EventMessage(UserActionHandler.ACTION_RESET_PASSWORD), account, IpUtils.encodePassword(password), code);
    }

    /**
     * 邮箱找回密码提示框
     */
    private void showEmailResetDialog() {
        // Cancel does nothing; the positive button opens EmailAccountForgetPasswordActivity.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.ac_email_pwd_reset))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(getString(R.string.ac_email_pwd_reset_help), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, EmailAccountForgetPasswordActivity.class);
                        startActivity(intent);
                    }
                }).create();
        dialog.show();
    }

    private void showNotRegisteredDialog(final String account) {
        // The register button clears stored login info, saves the account under username, opens
        // LoginActivity and finishes the host.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.ac_not_register))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(getString(R.string.ac_register_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackEvent("client_account_register_now");
                        postEvent(new EventMessage(ClientActions.ACTION_REGISTER_NOW));
                        LoginHelper.clearLoginInfo();
                        PrefsUtils.putString("username", account);
                        startActivity(new Intent(activity, LoginActivity.class));
                        activity.finish();
                    }
                }).create();
        dialog.show();
    }

    /**
     * 处理用户是否存在结果
     *
     * @param response 响应结果
     */
    private void handleUserExistResult(UserExistResponseInfo response) {
        // Four outcomes: a non-zero status shows the coded error, a missing account offers
        // registration, an email account gets the email reset dialog, and any other account asks
        // for an SMS code. Every outcome except the SMS request closes the loading dialog.
        String account = phoneInput.getContent();
        if (response.getStatusCode() == 0) {
            if (response.getData().isExist()) {
                if (RegexUtils.isEmail(account)) {
                    DialogUtils.dismissLoading();
                    showEmailResetDialog();
                } else {
                    String captcha = getCaptchaContent();
                    // The captcha is checked again here with its current text, since this runs
                    // when the response arrives, not when the button was pressed.
                    if (isCaptchaVisible() && TextUtils.isEmpty(captcha)) {
                        DialogUtils.dismissLoading();
                        Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showLoading(activity, activity);
                        // Posts the account, the captcha key (null if no picture has loaded) and
                        // the captcha text.
                        postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_CODE), account, getCaptchaKey(), getCaptchaContent());
                    }
                }
            } else {
                DialogUtils.dismissLoading();
                showNotRegisteredDialog(account);
            }
        } else {
            DialogUtils.dismissLoading();
            LoginHelper.showErrorByCode(response.getStatusCode());
        }
    }

    /**
     * 处理验证码结果
     *
     * @param statusCode 状态码
     */
    private void handleVerificationResult(int statusCode) {
        // Errors try captcha handling first, then SMS-code handling, and fall to the generic
        // message only if neither claims the code; e.g. 10405 reveals the captcha and stops there.
        DialogUtils.dismissLoading();
        if (statusCode == 0) {
            verificationInput.startCountDown();
            codeSent = true;
        } else if (!handleCaptchaError(statusCode) && !LoginHelper.handleVerifCodeError(statusCode, activity)) {
            LoginHelper.showErrorByCode(statusCode);
        }
    }

    /**
     * 处理重置密码结果
     *
     * @param statusCode 状态码
     */
    private void handleResetResult(int statusCode) {
        DialogUtils.dismissLoading();
        if (statusCode == 0) {
            ToastUtils.show(activity, getString(R.string.ac_reset_pwd_success));
            // The same account and a freshly encoded password are posted as LOGIN, and that event
            // then finishes the host through listener.
            postEvent(new EventMessage(UserActionHandler.ACTION_LOGIN), phoneInput.getContent(), IpUtils.encodePassword(passwordInput.getContent()));
        } else if (!LoginHelper.handleVerifCodeError(statusCode, activity)) {
            LoginHelper.showErrorByCode(statusCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_action_view:
                resetPassword();
                break;

            case R.id.check_fail_textView:
                Analytics.trackHelpClick("code");
                startActivity(new Intent(getActivity(), VerificationHelpActivity.class));
                break;

            default:
                break;
        }
    }

    public boolean isCodeSent() {
        return codeSent;
    }

    @Override
    public void onDestroyView() {
        // The same four actions registered in onActivityCreated, removed before the base class
        // removes its own.
        unregisterListener(UserActionHandler.ACTION_CHECK_REGISTER,
                UserActionHandler.ACTION_RESET_PASSWORD,
                UserActionHandler.ACTION_CHECK_CODE,
                UserActionHandler.ACTION_LOGIN);
        super.onDestroyView();
    }

    @NonNull
    @Override
    protected VerificationFlushInputText getCaptchaInputView() {
        // Looked up in rootView, so it is only valid after onCreateView.
        return (VerificationFlushInputText) rootView.findViewById(R.id.verification_flush_inputText);
    }

    @NonNull
    @Override
    protected View getAnchorView() {
        // The SMS code input is the view moved below the captcha when it is revealed outside a
        // LinearLayout.
        return verificationInput;
    }

}

/*
 * Shows the registration screen for a phone number passed under KEY_PHONE, requests a verification
 * code right after start and then posts ACTION_REGISTER with the phone digits, the encoded
 * password and the code. Code requests and register requests each show a loading dialog; their
 * replies come back through eventObserver into handleSendCodeResult and handleRegisterResult,
 * which hide it again. codeSent becomes true after a successful code reply and decides whether
 * leaving the screen asks for confirmation; onDestroyView clears it. initViews must run before the
 * automatic code request and before any click, because the handlers use the fields it fills.
 */
package com.renvivex.swstclient.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.action2.ActionHandler;
import com.renvivex.swstclient.activity.BrowserActivity;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.VerificationHelpActivity;
import com.renvivex.swstclient.listener.Refreshable;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.RegexUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.InputTextFixView;
import com.renvivex.swstclient.view.input.BaseInputView;
import com.renvivex.swstclient.view.input.PasswordInputView;
import com.renvivex.swstclient.view.input.VerificationCodeInputText;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

/**
 * 注册页面
 */
public class RegisterFragment extends BaseVerificationFragment implements View.OnClickListener {
    public static final String TAG = RegisterFragment.class.getSimpleName();

    public static final String KEY_PHONE = "key_phone";
    /**
     * Expected verification code length: it caps the code field and, once reached, moves focus to
     * the password field.
     */
    private static final int CODE_LENGTH = 6;

    private InputTextFixView scrollView;
    private View rootView;
    private String phone;

    private ImageView backView;
    private BaseInputView phoneInput;
    private VerificationCodeInputText codeInput;
    private PasswordInputView passwordInput;
    private TextView checkFailView;
    private TextView registerButton, protocolView;

    /**
     * True after a code-send reply with code 0; while set, interceptBack shows a confirmation
     * dialog instead of leaving.
     */
    private boolean codeSent;
    private LoginActivity activity;

    private Refreshable listener;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_register, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Only CHECK_CODE and REGISTER are observed, and onDestroyView unregisters the same pair.
        registerListener(eventObserver, UserActionHandler.ACTION_CHECK_CODE, UserActionHandler.ACTION_REGISTER);

        // Runs after initViews has set codeInput and after the observer is registered, so the
        // resulting ACTION_CHECK_CODE reply has a listener.
        codeInput.triggerGetCode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // The host context must implement Refreshable, otherwise this cast throws
            // ClassCastException.
            listener = (Refreshable) context;
        }
    }

    @Override
    protected void onFirstStart() {
        codeInput.requestInputFocus();
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        activity = (LoginActivity) getActivity();

        initBackButton();
        initPhoneView();
        initCodeView();
        initPasswordView();
        initRegisterButton();
        initProtocolText();

        scrollView = (InputTextFixView) rootView.findViewById(R.id.test_scroll_view);
        scrollView.setObserveView(registerButton);

        // Sets the container to the screen height minus the status bar, e.g. 1920 - 72 = 1848 px.
        rootView.findViewById(R.id.container).getLayoutParams().height =
                ((ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(activity)));
    }

    /**
     * 初始化返回键
     */
    private void initBackButton() {
        backView = (ImageView) rootView.findViewById(R.id.back_imageView);
        rootView.findViewById(R.id.title_textView).setVisibility(View.GONE);
        backView.setOnClickListener(this);
    }

    /**
     * 初始化手机号输入框
     */
    private void initPhoneView() {
        phoneInput = (BaseInputView) rootView.findViewById(R.id.register_account_group);

        // The substring calls below need phone to have at least 7 characters, otherwise they throw
        // StringIndexOutOfBoundsException.
        phone = getArguments().getString(KEY_PHONE);

        phoneInput.disableEdit();
        // The title becomes e.g. "<label> \t138 1234 5678"; getPhoneDigits parses this text back,
        // so the tab and the spaces must stay in this form.
        phoneInput.setTitleText(getString(R.string.ac_new_register) + " \t" + phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7));
    }

    /**
     * 初始化验证码输入框
     */
    private void initCodeView() {
        codeInput = (VerificationCodeInputText) rootView.findViewById(R.id.register_code_group);

        codeInput.setTitleText(R.string.ac_verif_code);
        codeInput.setHintText(R.string.ac_verif_code_tips);
        codeInput.setCustomInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setMaxLength(CODE_LENGTH);
        codeInput.setClearType("code");
        codeInput.setVerificationType("register");
        codeInput.setOnVerificationCodeGetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty picture code blocks the request only while the captcha field is
                // visible; otherwise the key and the text are posted whatever they hold.
                String captcha = getCaptchaContent();

                if (isCaptchaVisible() && TextUtils.isEmpty(captcha)) {
                    Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                // This dialog is dismissed when the ACTION_CHECK_CODE reply reaches
                // handleSendCodeResult.
                DialogUtils.showLoading(activity, activity);
                postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_CODE), phone, getCaptchaKey(), getCaptchaContent());
            }
        });
        codeInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Focus moves only when exactly CODE_LENGTH characters are present; setMaxLength
                // keeps the field from growing past that.
                if (editable != null && editable.length() == CODE_LENGTH) {
                    passwordInput.requestFocus();
                }
            }
        });
    }

    /**
     * 初始化密码输入框
     */
    private void initPasswordView() {
        passwordInput = (PasswordInputView) rootView.findViewById(R.id.register_password_group);

        passwordInput.setTitleText(R.string.ac_new_pwd);
        passwordInput.setHintText(R.string.ac_pwd_tips);
        passwordInput.setClearType("password");
        passwordInput.setPasswordType("register");
    }

    /**
     * 初始化注册按钮
     */
    private void initRegisterButton() {
        checkFailView = (TextView) rootView.findViewById(R.id.check_fail_textView);

        registerButton = (TextView) rootView.findViewById(R.id.register_control_textView);
        registerButton.setText(getString(R.string.ac_register));
        registerButton.setOnClickListener(this);

        checkFailView.setOnClickListener(this);
    }

    /**
     * 初始化用户协议事件
     */
    private void initProtocolText() {
        protocolView = (TextView) rootView.findViewById(R.id.protocol_textView);

        String prefix = getString(R.string.ac_register_agree);
        String content = "《" + getString(R.string.ac_register_easiair_agree) + "》";
        SpannableString span = new SpannableString(prefix + content);

        // The prefix gets the normal color and the bracketed agreement name gets the clickable
        // span; with a prefix of length 2, the span covers indexes 2 to the end.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.feedback_length_normal)), 0,
                prefix.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ProtocolClickableSpan(), prefix.length(), span.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        protocolView.setText(span);
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the pressed background.
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * 获取手机号信息
     *
     * @return 手机号
     */
    private String getPhoneDigits() {
        String phone = "";
        // Takes the text after the first tab and joins its space-separated pieces: "...\t138 1234
        // 5678" gives "13812345678"; a title with no tab throws ArrayIndexOutOfBoundsException.
        String[] phoneNum = phoneInput.getTitleText().split("\t")[1].split(" ");
        for (int i = 0; i < phoneNum.length; i++) {
            phone += phoneNum[i];
        }
        return phone;
    }

    /**
     * 提交注册
     */
    private void submitRegister() {
        Analytics.trackEvent("client_account_register");

        String pwd = passwordInput.getContent();
        String code = codeInput.getContent();

        // The checks run in order: empty password, invalid password, empty code; the first one
        // that fails shows a toast and nothing is posted.
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.show(getActivity(), R.string.ac_reset_pwd_empty);
        } else if (!RegexUtils.isValidPassword(pwd)) {
            ToastUtils.show(getActivity(), R.string.ac_reset_pwd_tips);
        } else if (TextUtils.isEmpty(code)) {
            ToastUtils.show(getActivity(), R.string.ac_verif_code_empty);
        } else {
            DialogUtils.showLoading(activity, activity);
            // Sends the digits recovered from the title text; the content order is digits, encoded
            // password, code.
            postEvent(new EventMessage(UserActionHandler.ACTION_REGISTER), getPhoneDigits(),
                    IpUtils.encodePassword(passwordInput.getContent()), codeInput.getContent());
        }
    }

    /**
     * 处理发送验证码结果
     *
     * @param errorCode 错误代码
     */
    private void handleSendCodeResult(int errorCode) {
        DialogUtils.dismissLoading();

        // Code 0 starts the resend countdown and sets codeSent; other codes go first to the
        // captcha handler, then to LoginHelper's code handler, and only if neither takes them to
        // the generic message.
        if (errorCode == 0) {
            codeInput.startCountDown();
            codeSent = true;
        } else if (!handleCaptchaError(errorCode) && !LoginHelper.handleVerifCodeError(errorCode, activity)) {
            LoginHelper.showErrorByCode(errorCode);
        }

    }

    /**
     * 处理注册结果
     * 注册成功，设置昵称
     * 注册失败，提示错误
     *
     * @param errorCode 错误码
     */
    private void handleRegisterResult(int errorCode) {
        // Handles the REGISTER reply. Success opens the first-login settings with the new token.
        // Captcha errors are not checked on this path.
        DialogUtils.dismissLoading();

        if (errorCode == 0) {
            // Posts actionShowSettings with the token from UserSession; this fragment does no
            // navigation itself.
            postEvent(new EventMessage(ActionHandler.actionShowSettings), UserSession.getInstance().getToken());
        } else if (!LoginHelper.handleVerifCodeError(errorCode, activity)) {
            LoginHelper.showErrorByCode(errorCode);
        }
    }

    @Override
    public boolean interceptBack() {
        // Before any code has been sent it returns false, so the caller goes back normally.
        if (codeSent) {
            // The negative button (ac_back_exit) leaves through listener.refresh(); the positive
            // button (ac_back_wait) only records the choice and stays on this screen.
            new AlertDialog.Builder(getActivity()).setMessage(R.string.ac_verif_code_back_tips).setNegativeButton(R.string.ac_back_exit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Analytics.trackBackConfirm(true, "register");
                            if (listener != null) {
                                listener.refresh();
                            }
                        }
                    }).setPositiveButton(R.string.ac_back_wait, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Analytics.trackBackConfirm(false, "register");
                }
            }).show();
            // Returning true tells the caller that the dialog now handles this back press.
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回
            case R.id.back_imageView:
                onBackClicked();
                break;
            // 验证码获取失败帮助
            case R.id.check_fail_textView:
                Analytics.trackHelpClick("code");

                startActivity(new Intent(getActivity(), VerificationHelpActivity.class));
                break;
            // 注册按钮
            case R.id.register_control_textView:
                submitRegister();
                break;

            default:
                break;
        }
    }

    /**
     * 后退事件
     */
    private void onBackClicked() {
        // The back arrow goes through the same interceptBack check, so it also asks for
        // confirmation once a code has been sent.
        if (!interceptBack()) {
            if (listener != null) {
                listener.refresh();
            }
        }
    }

    @NonNull
    @Override
    protected VerificationFlushInputText getCaptchaInputView() {
        return (VerificationFlushInputText) rootView.findViewById(R.id.verification_flush_inputText);
    }

    @NonNull
    @Override
    protected View getAnchorView() {
        return codeInput;
    }

    private EventListener eventObserver = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... content) {
            if (message == null || message.getAction() == null) {
                return;
            }

            // 发送验证码结果
            if (isAction(message, UserActionHandler.ACTION_CHECK_CODE)) {
                // For both actions, content[0] must be an Integer error code; the unboxing cast
                // throws otherwise.
                handleSendCodeResult((int) content[0]);
            } else if (isAction(message, UserActionHandler.ACTION_REGISTER)) {
                handleRegisterResult((int) content[0]);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Cleared so that a recreated view starts without the back-confirmation dialog.
        codeSent = false;
        unregisterListener(UserActionHandler.ACTION_CHECK_CODE, UserActionHandler.ACTION_REGISTER);
        super.onDestroyView();
    }

    /**
     * This is an inner class because it calls the fragment's getResources and startActivity, so it
     * works only while the fragment is attached.
     */
    class ProtocolClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.feedback_hotline_color));
            // The agreement link is drawn in its own color and without the default underline.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Analytics.trackEvent("client_account_register_protocol");

            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            // Opens BrowserActivity with the protocol URL from resources and the agreement name as
            // the title.
            intent.putExtra("url", getResources().getString(R.string.user_protocol_url));
            intent.putExtra("key_title", getResources().getString(R.string.ac_register_easiair_agree));
            startActivity(intent);
        }
    }
}

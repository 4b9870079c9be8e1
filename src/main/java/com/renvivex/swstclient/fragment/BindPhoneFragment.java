/*
 * Drives the phone binding screen: the user enters an 11-digit phone number, asks for a
 * verification code, then submits the phone and code to bind them to the current session user.
 * Requesting a code takes two round trips over the event bus. requestVerifyCode posts
 * ACTION_CHECK_REGISTER, and handleUserExistResponse rejects numbers already registered or else
 * posts ACTION_CHECK_CODE, whose reply reaches handleVerifyResult and starts the countdown.
 * submitBind posts ACTION_BIND_PHONE, and handleBindResult finishes through onVerifySuccess. All
 * three replies arrive on the single responseCallback, which is registered in onActivityCreated
 * and unregistered in onDestroyView, while the codeSent flag makes back navigation ask for
 * confirmation once a code has gone out.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.action2.ActionHandler;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.VerificationHelpActivity;
import com.renvivex.swstclient.listener.Refreshable;
import com.renvivex.swstclient.model.user.http.exist.UserExistResponseInfo;
import com.renvivex.swstclient.model.user.info.UserInfo;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.input.ClearableInputView;
import com.renvivex.swstclient.view.input.VerificationCodeInputText;
import com.renvivex.swstclient.view.input.antiflush.VerificationFlushInputText;

public class BindPhoneFragment extends BaseVerificationFragment implements View.OnClickListener {
    public static final String TAG = BindPhoneFragment.class.getSimpleName();
    /**
     * Used both as the phone input's max length and as the length that moves focus to the code
     * field, so typing the eleventh digit advances focus.
     */
    private static final int PHONE_LENGTH = 11;
    private static final int CODE_LENGTH = 6;

    private LoginActivity loginActivity;
    private View rootView;
    private ClearableInputView phoneInputView;
    private VerificationCodeInputText codeInputView;
    private ImageView backButton;
    private TextView titleView;
    private Refreshable listener;
    /**
     * True only after a code request returns 0 in handleVerifyResult, and cleared in
     * onDestroyView. While it is true, interceptBack shows a confirmation dialog instead of
     * letting back proceed.
     */
    private boolean codeSent;

    /**
     * The single receiver for the three actions registered in onActivityCreated. Each reply
     * carries one payload in data[0]: an Integer result code for the code check and bind replies,
     * and a UserExistResponseInfo for the register check.
     */
    private EventListener responseCallback = new EventListener() {
        @Override
        public void onEvent(EventMessage message, Object... data) {
            // A message without an action cannot be matched to any of the three handlers, so it is
            // dropped.
            if (message == null || message.getAction() == null) {
                return;
            }
            if (isAction(message, UserActionHandler.ACTION_CHECK_CODE)) {
                handleVerifyResult((Integer) data[0]);
            } else if (isAction(message, UserActionHandler.ACTION_BIND_PHONE)) {
                handleBindResult((Integer) data[0]);
            } else if (isAction(message, UserActionHandler.ACTION_CHECK_REGISTER)) {
                handleUserExistResponse((UserExistResponseInfo) data[0]);
            }
        }
    };

    public static BindPhoneFragment newInstance() {
        return new BindPhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_bind_phone, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a LoginActivity. Views are set up here, after
        // onCreateView has assigned rootView and the activity is attached.
        loginActivity = (LoginActivity) getActivity();
        initViews();
        // Registered after initViews, so no reply can reach the handlers before phoneInputView and
        // codeInputView are assigned.
        registerListener(responseCallback, UserActionHandler.ACTION_CHECK_CODE,
                UserActionHandler.ACTION_BIND_PHONE,
                UserActionHandler.ACTION_CHECK_REGISTER);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // The cast makes it a precondition that the host implements Refreshable; any other
            // host fails here with a ClassCastException.
            listener = (Refreshable) context;
        }
    }

    private void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.back_imageView);
        titleView = (TextView) rootView.findViewById(R.id.title_textView);
        titleView.setText(getString(R.string.ac_phone_bind));

        backButton.setOnClickListener(this);
        initPhoneInput();
        initCodeInput();
        rootView.findViewById(R.id.verify_button).setOnClickListener(this);
        rootView.findViewById(R.id.cannot_get_verify_code_view).setOnClickListener(this);
    }

    private void initPhoneInput() {
        phoneInputView = (ClearableInputView) rootView.findViewById(R.id.phone_input_view);
        phoneInputView.setCustomInputType(InputType.TYPE_CLASS_PHONE);
        phoneInputView.setMaxLength(PHONE_LENGTH);
        phoneInputView.setTitleText(R.string.ac_phone_number);
        phoneInputView.setHintText(R.string.ac_phone_number_error);
        phoneInputView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneInputView.setClearType("account");
        // Focus and the soft keyboard are requested 200 ms later, once the view is laid out, and
        // the keyboard is shown only if it is not already up.
        phoneInputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneInputView.requestFocus();
                if (!ScreenUtils.isSoftInputShown(phoneInputView)) {
                    ScreenUtils.showSoftInput();
                }
            }
        }, 200);
        phoneInputView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // move to the code input once a full phone number is typed
                if (s != null && s.length() == PHONE_LENGTH) {
                    codeInputView.requestFocus();
                }
            }
        });
    }

    private void initCodeInput() {
        codeInputView = (VerificationCodeInputText) rootView.findViewById(R.id.verification_input_view);
        codeInputView.setTitleText(R.string.ac_verif_code);
        codeInputView.setHintText(R.string.ac_verif_code_tips);
        codeInputView.setMaxLength(CODE_LENGTH);
        codeInputView.setClearType("code");
        codeInputView.setVerificationType("bind");
        // The code input's own get-code control starts the request chain, not a button in this
        // fragment.
        codeInputView.setOnVerificationCodeGetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
    }

    /**
     * Validates the phone first. If the image captcha is visible but empty, it only shows a toast;
     * otherwise it shows loading and asks whether the number is already registered, and the reply
     * continues in handleUserExistResponse.
     */
    private void requestVerifyCode() {
        String phone = phoneInputView.getContent();
        if (LoginHelper.checkAccountNumber(loginActivity, phone)) {
            if (isCaptchaVisible() && TextUtils.isEmpty(getCaptchaContent())) {
                Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
            } else {
                DialogUtils.showLoading(loginActivity, loginActivity);
                postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_REGISTER), phone);
            }
        }
    }

    /**
     * Status 0 with isExist true means the number is taken, so loading is dismissed and a fixed
     * error code is shown. Status 0 with no existing user rechecks the captcha against the current
     * input, then posts ACTION_CHECK_CODE with the phone, captcha key and captcha text, leaving
     * loading up. Any non-zero status is passed to showErrorByCode.
     */
    private void handleUserExistResponse(UserExistResponseInfo userExistResponseInfo) {
        if (userExistResponseInfo.getStatusCode() == 0) {
            if (userExistResponseInfo.getData().isExist()) {
                DialogUtils.dismissLoading();
                LoginHelper.showErrorByCode(10403);
            } else {
                String captcha = getCaptchaContent();
                if (isCaptchaVisible() && TextUtils.isEmpty(captcha)) {
                    DialogUtils.dismissLoading();
                    Toast.makeText(getActivity(), R.string.ac_image_verif_code_empty, Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.showLoading(loginActivity, loginActivity);
                    postEvent(new EventMessage(UserActionHandler.ACTION_CHECK_CODE),
                            phoneInputView.getContent(),
                            getCaptchaKey(), getCaptchaContent());
                }
            }
        } else {
            DialogUtils.dismissLoading();
            LoginHelper.showErrorByCode(userExistResponseInfo.getStatusCode());
        }
    }

    /**
     * Result 0 sets codeSent and starts the input's countdown. Any other code goes first to the
     * captcha handler, then to the verification code handler, and only reaches the generic error
     * message if neither returns true.
     */
    private void handleVerifyResult(int resultCode) {
        DialogUtils.dismissLoading();
        if (resultCode == 0) {
            codeSent = true;
            codeInputView.startCountDown();
        } else {
            if (!handleCaptchaError(resultCode) &&
                    !LoginHelper.handleVerifCodeError(resultCode, loginActivity)) {
                LoginHelper.showErrorByCode(resultCode);
            }
        }
    }

    /**
     * Loading is dismissed before either branch. A result of 0 finishes through onVerifySuccess,
     * using the phone still in the input; other codes fall back to showErrorByCode when the
     * verification code handler does not claim them.
     */
    private void handleBindResult(int resultCode) {
        DialogUtils.dismissLoading();
        if (resultCode == 0) {
            onVerifySuccess(phoneInputView.getContent());
        } else {
            if (!LoginHelper.handleVerifCodeError(resultCode, loginActivity)) {
                LoginHelper.showErrorByCode(resultCode);
            }
        }
    }

    private void onVerifySuccess(String username) {
        ToastUtils.show(loginActivity, R.string.ac_verif_success);
        // The stored username is what LoginHomeFragment reads back to prefill its account field.
        PrefsUtils.putString("username", username);
        ((UserInfo) UserSession.getInstance().getUser()).setNickName(username);
        // Role 0 goes on to the settings page with the token. Any other role is marked as logged
        // in and jumps straight to MainActivity, closing LoginActivity.
        if (UserSession.getInstance().getRole() == 0) {
            postEvent(new EventMessage(ActionHandler.actionShowSettings), UserSession.getInstance().getToken());
        } else {
            PrefsUtils.putBoolean("key_is_login", true);
            Intent intent = new Intent(loginActivity, MainActivity.class);
            startActivity(intent);
            loginActivity.finish();
        }
    }

    /**
     * The analytics event is tracked on every tap, even when validation stops the request. The
     * bind request carries the session user id, the phone and the code in that order, and its
     * reply comes back through responseCallback as ACTION_BIND_PHONE.
     */
    private void submitBind() {
        Analytics.trackEvent("client_account_bind");
        String phone = phoneInputView.getContent();
        String code = codeInputView.getContent();
        if (LoginHelper.checkAccountNumber(loginActivity, phone)
                && !LoginHelper.checkVerifCode(loginActivity, code)) {
            DialogUtils.showLoading(loginActivity, loginActivity);
            postEvent(new EventMessage(UserActionHandler.ACTION_BIND_PHONE),
                    UserSession.getInstance().getUserId(), phone, code);
        }
    }

    /**
     * back_imageView goes through navigateBack, so a pending code still triggers the confirmation;
     * cannot_get_verify_code_view opens VerificationHelpActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imageView:
                navigateBack();
                break;
            case R.id.cannot_get_verify_code_view:
                Analytics.trackHelpClick("code");
                startActivity(new Intent(getActivity(), VerificationHelpActivity.class));
                break;
            case R.id.verify_button:
                submitBind();
                break;
            default:
                break;
        }
    }

    /**
     * When interceptBack has shown its dialog, the refresh is left to that dialog's exit button;
     * otherwise the host is refreshed at once.
     */
    private void navigateBack() {
        if (interceptBack()) {
            return;
        }
        if (listener != null) {
            listener.refresh();
        }
    }

    @Override
    public boolean interceptBack() {
        // Returns true after showing the dialog, so callers stop their own back handling. The exit
        // button records the choice and refreshes the host, while the wait button only records it
        // and leaves the user on this screen.
        if (codeSent) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.ac_verif_code_back_tips)
                    .setNegativeButton(R.string.ac_back_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.trackBackConfirm(true, "bind");
                            if (listener != null) {
                                listener.refresh();
                            }
                        }
                    })
                    .setPositiveButton(R.string.ac_back_wait, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.trackBackConfirm(false, "bind");
                        }
                    })
                    .show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag and unregistering the same three actions mirrors onActivityCreated, so
        // a recreated view starts with no pending code and no second registration.
        codeSent = false;
        unregisterListener(UserActionHandler.ACTION_CHECK_CODE,
                UserActionHandler.ACTION_BIND_PHONE,
                UserActionHandler.ACTION_CHECK_REGISTER);
        super.onDestroyView();
    }

    @NonNull
    @Override
    protected VerificationFlushInputText getCaptchaInputView() {
        return (VerificationFlushInputText) rootView.findViewById(R.id.verification_flush_inputText);
    }

    /**
     * Returns the code input, which is only set once initCodeInput has run.
     */
    @Override
    protected View getAnchorView() {
        return codeInputView;
    }
}

/*
 * Collects a nickname after login and sends it, with an auth token taken from the fragment
 * arguments, through the UserActionHandler settings action. A response code of 0 shows a success
 * toast, opens MainActivity and finishes the login activity; any other code is shown through
 * LoginHelper. Leaving the screen always goes through a confirmation dialog, and choosing to exit
 * calls the host's Refreshable.refresh. The host activity must be both a LoginActivity and a
 * Refreshable, because both casts are made on it.
 */
package com.renvivex.swstclient.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.activity.LoginActivity;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.listener.Refreshable;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.input.ClearableInputView;

/**
 * Login setting fragment
 */
public class LoginSettingsFragment extends BaseFragment implements View
        .OnClickListener {

    public static final String TAG = LoginSettingsFragment.class.getSimpleName();

    /**
     * Passed to the input view in initUsernameInput as its maximum length.
     */
    private static final int MAX_NICKNAME_LENGTH = 16;

    private View rootView;

    private TextView titleText;

    private ImageView backImage;

    private ClearableInputView usernameInput;

    /**
     * Set in initViews from the host activity; used as the context for toasts and the loading
     * dialog, and finished after success.
     */
    private LoginActivity loginActivity;

    /**
     * Set in onAttach; the cast throws ClassCastException if the host does not implement
     * Refreshable.
     */
    private Refreshable callback;

    public static LoginSettingsFragment newInstance() {
        return new LoginSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_settings, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            callback = (Refreshable) context;
        }
    }

    @Override
    protected void onFirstStart() {
        // onFirstStart runs from onStart, after onActivityCreated has called initViews, so
        // usernameInput is already set here.
        usernameInput.requestInputFocus();
    }

    private void initViews() {
        loginActivity = (LoginActivity) getActivity();

        backImage = (ImageView) rootView.findViewById(R.id.back_imageView);
        titleText = (TextView) rootView.findViewById(R.id.title_textView);
        titleText.setText(getString(R.string.ac_set_userinfo));

        backImage.setOnClickListener(this);
        initUsernameInput();
        initConfirmButton();
    }

    private void initUsernameInput() {
        usernameInput = (ClearableInputView) rootView.findViewById(R.id.username_inputView);
        usernameInput.setTitleText(getString(R.string.ac_nickname));
        usernameInput.setMaxLength(MAX_NICKNAME_LENGTH);
        usernameInput.setClearType("nickname");
    }

    private void initConfirmButton() {
        TextView confirmButton = (TextView) rootView.findViewById(R.id.identity_confirm_textView);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Null or empty content both count as not filled.
     */
    private boolean isNicknameFilled() {
        return !TextUtils.isEmpty(usernameInput.getContent());
    }

    /**
     * The listener ignores null events, events without an action and other actions, so only the
     * settings response dismisses the loading dialog. The token is read from the arguments with
     * the key x-auth-token, so arguments must be set before confirm is clicked.
     */
    private void submitUserInfo()  {
        sendRequest(new EventMessage(UserActionHandler.ACTION_SETTINGS), new EventListener() {
            @Override
            public void onEvent(EventMessage event, Object... params) {
                if (event == null || event.getAction() == null || !isAction(event, UserActionHandler
                        .ACTION_SETTINGS)) {
                    return;
                }

                DialogUtils.dismissLoading();

                // The first parameter is unboxed as an int; it must be an Integer.
                int responseCode = (int) params[0];

                if (responseCode == 0) {
                    onLoginSuccess();
                } else {
                    LoginHelper.showErrorByCode(responseCode);
                }
            }
        }, getArguments().getString("x-auth-token"),
                usernameInput.getContent());
    }

    private void onLoginSuccess() {
        ToastUtils.show(loginActivity, R.string.ac_login_success);
        startActivity(new Intent(loginActivity, MainActivity.class));
        loginActivity.finish();
    }

    /**
     * The analytics event is recorded on every click, including clicks with an empty nickname.
     */
    private void onConfirmClick() {
        Analytics.trackEvent("client_account_set_userinfo");

        if (!isNicknameFilled()) {
            ToastUtils.show(loginActivity, getString(R.string.ac_nickname_empty));
        } else {
            // The loading dialog stays up until the settings response arrives and the listener
            // dismisses it.
            DialogUtils.showLoading(loginActivity, loginActivity);
            submitUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imageView:
                onBackClick();
                break;
            case R.id.identity_confirm_textView:
                onConfirmClick();
                break;
            default:
                break;
        }
    }

    /**
     * interceptBack here shows the dialog and returns true, so what happens on back is decided by
     * the dialog's buttons.
     */
    private void onBackClick() {
        if (!interceptBack()) {
            if (callback != null) {
                callback.refresh();
            }
        }
    }

    /**
     * Overrides the base to always report back as handled after showing a dialog: the negative
     * button refreshes the host, the positive one only records an analytics event and keeps the
     * user on this screen.
     */
    @Override
    public boolean interceptBack() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ac_userinfo_back_tips)
                .setNegativeButton(R.string.ac_back_exit, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.refresh();
                        }
                    }
                })
                .setPositiveButton(R.string.ac_back_insist, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackEvent("client_account_userInfo_wait");
                    }
                }).show();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

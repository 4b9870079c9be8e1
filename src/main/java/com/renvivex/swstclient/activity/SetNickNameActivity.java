/*
 * Lets the user change the nickname and returns the saved name to the caller. Saving posts
 * ACTION_SETTINGS with the token, trimmed name and user id. The listener registered in onCreate
 * receives the result code as the first extra: 0 stores the name in the session user and
 * preferences and returns RESULT_OK, 40100 or 403 offer a logout to the login screen, and any
 * other code is shown as an error. The listener is removed in finish, which every exit path calls.
 */
package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.UserActionHandler;
import com.renvivex.swstclient.dialog.ConfirmDialog.ConfirmListener;
import com.renvivex.swstclient.model.user.info.UserInfo;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.transport.ToastUtils;
import com.renvivex.swstclient.view.LimitLengthEditText;

public class SetNickNameActivity extends BaseActivity {

    /**
     * Key used both for the nickname passed in and for the saved nickname returned in the result.
     */
    public static final String EXTRA_NICKNAME = "nickname";
    public static final int REQUEST_CODE = 291;

    private static final int MAX_NICKNAME_LENGTH = 16;

    private static final String TAG = SetNickNameActivity.class.getSimpleName();

    private LimitLengthEditText nicknameEdit;
    private TextView finishButton;
    private ImageView clearButton;
    private String newNickName;
    /**
     * Set in finish so the delayed keyboard request in onResume does nothing once the screen is
     * closing.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_nickname_activity);
        initViews();
        String nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
        nicknameEdit.setText(nickname);
        // The caller must supply EXTRA_NICKNAME, because its length places the cursor at the end.
        nicknameEdit.setSelection(nickname.length());


        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage event, Object... extras) {
                if (event != null && event.getAction() != null
                        && isAction(event, UserActionHandler.ACTION_SETTINGS)) {
                    handleSaveResult(extras);
                }
            }
        }, UserActionHandler.ACTION_SETTINGS);
    }

    /**
     * Dismisses the loading dialog opened by finishSetting before branching, so it closes for
     * success and for every error code.
     */
    private void handleSaveResult(Object... extras) {
        DialogUtils.dismissLoading();
        // extras[0] must be an Integer code; unboxing throws if it is null.
        int code = (int) extras[0];
        if (code == 0) {
            //用户信息修改成功
            saveNickName(newNickName);
        } else if (code == 40100 || code == 403) {
            showLoginExpiredDialog();
        } else {
            LoginHelper.showErrorByCode(code);
        }
    }

    private void initViews() {
        nicknameEdit = (LimitLengthEditText) findViewById(R.id.nickname_edit_view);
        finishButton = (TextView) findViewById(R.id.finish_setting);
        clearButton = (ImageView) findViewById(R.id.clear_text_button);

        // Edits are capped at 16 by the custom edit text.
        nicknameEdit.setLengthLimit(MAX_NICKNAME_LENGTH);
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input made only of spaces counts as empty: clear is hidden and saving is
                // disabled, matching the trim applied when saving.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    clearButton.setVisibility(View.GONE);
                    finishButton.setEnabled(false);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    finishButton.setEnabled(true);
                }
            }
        });
    }

    private void saveNickName(String newNickName) {
        ToastUtils.show(SetNickNameActivity.this, R.string.ac_save_success);
        ((UserInfo) UserSession.getInstance().getUser()).setNickName(newNickName);
        // Stores the name under "nickName" so it persists beyond the in-memory session.
        PrefsUtils.putString("nickName", newNickName);
        Intent data = new Intent();
        data.putExtra(EXTRA_NICKNAME, newNickName);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showLoginExpiredDialog() {
        // Cancel only closes the dialog and leaves this screen open with the edited name.
        DialogUtils.showConfirmDialog(this, getString(R.string.ac_login_expired), getString(R.string.ac_modify_nickname_hint),
                getString(R.string.cancel), getString(R.string.settings_confirm),
                new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        logoutAndGoToLogin();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void logoutAndGoToLogin() {
        Analytics.trackEvent("client_account_logout");
        ToastUtils.show(SetNickNameActivity.this, R.string.ac_logout_tips);
        // Logs out with the current token, opens login, then closes the main screen.
        EventBus.getInstance().post(new EventMessage(UserActionHandler.ACTION_LOGOUT), UserSession.getInstance().getToken());
        startActivity(new Intent(SetNickNameActivity.this, LoginActivity.class));
        postEvent(new EventMessage(ClientActions.ACTION_LOGOUT));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 弹出输入法
        nicknameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    nicknameEdit.requestFocus();
                    if (!ScreenUtils.isSoftInputShown(nicknameEdit)) {
                        ScreenUtils.showSoftInput();
                    }
                }
            }
        }, 200);
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.activity_set_nickname_top_bar);
    }

    public void cancelSetting(View view) {
        Analytics.trackEvent("client_settings_cancel_change_name");
        // An empty Intent comes back with RESULT_CANCELED, so the caller finds no nickname extra.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void finishSetting(View view) {
        Analytics.trackEvent("client_settings_save_name");
        //      保存编辑后的昵称
        DialogUtils.showLoading(SetNickNameActivity.this, this);
        // The trimmed text is kept in a field so the result handler saves exactly what was sent.
        newNickName = nicknameEdit.getText().toString().trim();
        postEvent(new EventMessage(UserActionHandler.ACTION_SETTINGS), UserSession.getInstance().getToken(),
                newNickName, UserSession.getInstance().getUserId());
    }

    public void clearText(View view) {
        nicknameEdit.setText("");
    }

    @Override
    public void finish() {
        // All exits, including success, cancel and logout, pass through here, so the settings
        // listener is always removed and the pending keyboard request is disabled.
        finished = true;
        unregisterListener(UserActionHandler.ACTION_SETTINGS);
        super.finish();
    }
}

/*
 * Builds the account settings menu and handles nickname changes and logout. The menu rows are
 * built once in createMenu; the nickname row's listener starts the editor for a result, and
 * onActivityResult hands the returned name back to that listener through dispatch. Logout asks for
 * confirmation, then posts the logout event with the current user, ends the auth session, opens
 * the login screen, posts logout-finished and finishes. The listener registered in onCreate
 * finishes this screen on any logout-finished event.
 */
package com.renvivex.swstclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.library.authlogin.AuthLoginClient;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.action.AccountActions;
import com.renvivex.swstclient.action.CommonActions;
import com.renvivex.swstclient.adapter.SettingsMenu;
import com.renvivex.swstclient.listener.CallbackClickListener;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.ToastUtils;

/**
 * 设置页面
 */
public class SettingsActivity extends BaseMenuActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Holds the name returned by the editor; getNickName reads from AccountManager instead.
     */
    private String nickName;
    /**
     * REQUEST_CODE routes the editor's reply to onActivityResult.
     */
    private CallbackClickListener nickNameClickListener = new CallbackClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.trackEvent("client_settings_change_name");
            Intent intent = new Intent(SettingsActivity.this, SetNickNameActivity.class);
            intent.putExtra(SetNickNameActivity.EXTRA_NICKNAME, getNickName());
            startActivityForResult(intent, SetNickNameActivity.REQUEST_CODE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any logout-finished event closes this screen, including the one posted by its own
        // logout.
        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage eventMessage, Object... params) {
                finish();
            }
        }, CommonActions.ACTION_LOGOUT_FINISHED);
    }

    @Override
    protected SettingsMenu createMenu() {
        // Row values are read once when the menu is built. A changed nickname is pushed through
        // the listener's dispatch instead of rebuilding the menu. The account id and pin-code
        // rows have no listener and are display only.
        return new SettingsMenu.Builder(this).startGroup()
                .addItem(R.drawable.settings_nick_name, getString(R.string.ac_nickname), getNickName(), nickNameClickListener)
                .addItem(R.drawable.settings_id, getString(R.string.ac_username), getAccountId(), null)
                .addItem(R.drawable.settings_password, getString(R.string.ac_pwd_reset), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SettingsActivity.this, ModifyPasswordActivity.class);
                        // Opens the password change screen with its transparent title bar style.
                        intent.putExtra(ModifyPasswordActivity.titleBarExtraKey, ModifyPasswordActivity.STYLE_TRANSPARENT);
                        startActivity(intent);
                    }
                }).endGroup()
                .startGroup()
                .addItem(R.drawable.settings_advanced_code, getString(R.string.advanced_pin_code_mode), getAdvancedPinCodeValue(), null)
                .endGroup()
                .addView(createExtraView())
                .startGroup()
                .addItem(R.drawable.settings_about_us, getString(R.string.app_about), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(SettingsActivity.this, SettingsAboutActivity.class);
                        startActivity(intent);
                        Analytics.trackEvent("client_settings_about_use");
                    }
                })
                .addItem(R.drawable.settings_feedback, getString(R.string.app_feedback), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackEvent("client_settings_feedback");
                        Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                        startActivity(intent);
                    }
                })
                .endGroup()
                .addView(createBottomView())
                .build();

    }

    private View createBottomView() {
        // Inflated without a parent, so the root's layout params are ignored; the logout button
        // goes to this activity's onClick.
        View view = LayoutInflater.from(this).inflate(R.layout.setting_bottom_layout, null);
        View logoutButton = view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        return view;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the row unchanged; with RESULT_OK, the reply intent is
        // expected to carry the nickname extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SetNickNameActivity.REQUEST_CODE:
                    nickName = data.getStringExtra(SetNickNameActivity.EXTRA_NICKNAME);
                    nickNameClickListener.dispatch(nickName);
                    break;
                default:
                    break;
            }
        }
    }

    private String getNickName() {
        return AccountManager.getInstance().getNickName();
    }


    private String getAccountId() {
        return AccountManager.getInstance().getUserName();
    }

    /**
     * The logout event is posted with the current user before the auth client logs out; the login
     * screen is then started, logout-finished is posted, and this screen finishes.
     */
    private void logout(){
        Analytics.trackEvent("client_account_logout");
        ToastUtils.show(this, R.string.ac_logout_tips);
        EventBus.getInstance().post(new EventMessage(AccountActions.ACTION_LOGOUT),
                AccountManager.getInstance().getCurrentUser());
        AuthLoginClient.logout();
        startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
        postEvent(new EventMessage(CommonActions.ACTION_LOGOUT_FINISHED));
        finish();
    }
    @Override
    public void onClick(View v) {
        // Logout runs only after the user confirms; cancel just closes the dialog.
        if (v.getId() == R.id.logout_button) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ac_logout_hint)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ac_logout, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    })
                    .show();
        }

    }


}

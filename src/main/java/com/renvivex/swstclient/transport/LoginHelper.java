/*
 * Stores and clears the signed-in user's details in shared preferences through PrefsUtils, checks
 * login form input, and turns server error codes into user messages. Each check method toasts the
 * first problem it finds and returns a flag. handleVerifCodeError shows a dialog for the
 * verification-code errors it knows, and showErrorByCode maps a wider set of codes to toasts
 * through the application context.
 */
package com.renvivex.swstclient.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;

public class LoginHelper {

    /**
     * Each field is its own committed edit and key_is_login is written last, so the flag is stored
     * only after the other writes have returned.
     */
    public static void saveLoginInfo(String token, String username, String nickName, int roleId, String uid, boolean isStudent) {
        PrefsUtils.putString("token", token);
        PrefsUtils.putString("username", username);
        PrefsUtils.putString("nickName", nickName);
        PrefsUtils.putInt("roleId", roleId);
        PrefsUtils.putString("uid", uid);
        PrefsUtils.putBoolean("isStudent", isStudent);
        PrefsUtils.putBoolean("key_is_login", true);
    }

    /**
     * Also removes key_is_quick_login, which saveLoginInfo does not write; removing an absent key
     * has no effect.
     */
    public static void clearLoginInfo() {
        PrefsUtils.remove("token");
        PrefsUtils.remove("username");
        PrefsUtils.remove("nickName");
        PrefsUtils.remove("roleId");
        PrefsUtils.remove("uid");
        PrefsUtils.remove("key_is_login");
        PrefsUtils.remove("isStudent");
        PrefsUtils.remove("key_is_quick_login");
    }

    public static boolean checkAccountNumber(Context context, String accountNumber) {
        // Returns true only for a non-empty number that passes RegexUtils.isPhoneNumber or
        // RegexUtils.isLandline; the empty case and the format case each show their own toast.
        boolean valid = true;
        if (TextUtils.isEmpty(accountNumber)) {
            valid = false;
            ToastUtils.show(context, context.getString(R.string.ac_account_number_empty));
        } else if (!isValidPhoneNumber(accountNumber)) {
            valid = false;
            ToastUtils.show(context, context.getString(R.string.ac_phone_number_error));
        }
        return valid;
    }

    public static boolean isValidPhoneNumber(String accountNumber) {
        return RegexUtils.isPhoneNumber(accountNumber) || RegexUtils.isLandline(accountNumber);
    }

    public static boolean checkVerifCode(Context context, String code) {
        // Unlike the other checks, the result is true when the code is empty, that is when there
        // is a problem, and false otherwise.
        boolean empty = false;
        if (TextUtils.isEmpty(code)) {
            empty = true;
            ToastUtils.show(context, context.getString(R.string.ac_verif_code_empty));
        }
        return empty;
    }

    public static boolean checkResetPassword(Context context, String pwd) {
        // Empty input gets one toast and a failed RegexUtils.isValidPassword check another; only
        // the first problem is reported.
        boolean valid = true;
        if (TextUtils.isEmpty(pwd)) {
            valid = false;
            ToastUtils.show(context, context.getString(R.string.ac_reset_pwd_empty));
        } else if (!RegexUtils.isValidPassword(pwd)) {
            valid = false;
            ToastUtils.show(context, context.getString(R.string.ac_reset_pwd_tips));
        }
        return valid;
    }

    /**
     * Returns false for any code other than 10404, 10406 and 10407, so the caller can fall back to
     * its own handling, such as showErrorByCode's prompt for an empty code (10405). The context
     * must be able to show a dialog, such as an Activity.
     */
    public static boolean handleVerifCodeError(int code, Context context) {
        boolean handled = true;
        if (code == 10404 || code == 10407) {
            showVerifCodeErrorDialog(context);
        } else if (code == 10406) {
            showVerifCodeLimitDialog(context);
        } else {
            handled = false;
        }
        return handled;
    }

    public static void showVerifCodeErrorDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.ac_verif_code_error).setPositiveButton(R.string.settings_confirm, null).show();
    }

    public static void showVerifCodeLimitDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.ac_verif_code_limit).setPositiveButton(R.string.common_iknow, null).show();
    }

    /**
     * A code of 0 shows nothing. 10404 and 10407 share the verification-code error text, and any
     * code not listed here, such as 500, falls through to the network error message.
     */
    public static void showErrorByCode(int code) {

        if (code == 0)
            return;

        if (code == 10410) {//用户不存在
            showMessage(R.string.ac_status_message_account_not_exit);
        } else if (code == 10409) {//登录密码错误
            showMessage(R.string.ac_login_pwd_error);
        } else if (code == 40100 || code == 401) {//认证失败
            showMessage(R.string.ac_status_message_invalide_token);
        } else if (code == 10403) {//账号已存在
            showMessage(R.string.ac_status_message_account_exists);
        } else if (code == 10414) {//手机号已绑定其他账号
            showMessage(R.string.ac_phone_binded);
        } else if (code == 10404) {//验证码错误
            showMessage(R.string.ac_verif_code_error);
        } else if (code == 10407) {
            showMessage(R.string.ac_verif_code_error);
        } else if (code == 10406) {
            showMessage(R.string.ac_verif_code_limit);
        } else if (code == 10405) { //验证码为空
            showMessage(R.string.ac_verif_code_empty);
        } else if (code == 10411) {
            showMessage(R.string.ac_login_phone_error);
        } else if (code == 10412) {
            showMessage(R.string.ac_status_message_get_captcha_failure);
        } else {
            showMessage(R.string.ac_network_error);
        }
    }

    /**
     * Uses the application context, so it can be called without an Activity in hand.
     */
    public static void showMessage(int msgId) {
        ToastUtils.show(MyApplication.getInstance(), msgId);
    }
}

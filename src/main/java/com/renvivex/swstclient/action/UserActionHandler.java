/*
 * Turns user-account actions arriving through the event bus into ApiClient requests and reports
 * their outcome by dispatching event messages. onAction routes each action to a method that
 * records the message's hash code, clears the shared canceled flag and starts the request. Its
 * callback drops the reply unless that message is still the latest of its kind and no cancel has
 * arrived since. Replies parsed with JsonUtils treat status code 0 as success; successful results
 * are saved through PrefsUtils or LoginHelper and pushed to UserSession. Most handlers then
 * dispatch the original message with a status code or the parsed response, and transport failures
 * mostly become ACTION_NETWORK_FAILED. A login first logs out any session whose access token is
 * still stored, and its reply decides whether the user sees phone binding, nickname setup or login
 * success.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseActionHandler;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action2.ActionHandler;
import com.renvivex.swstclient.http.ApiClient;
import com.renvivex.swstclient.http.ResultCallback;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.model.user.http.HttpBaseInfo;
import com.renvivex.swstclient.model.user.http.SimpleResponseInfo;
import com.renvivex.swstclient.model.user.http.check.CheckPictureResponseInfo;
import com.renvivex.swstclient.model.user.http.exist.UserExistResponseInfo;
import com.renvivex.swstclient.model.user.http.login.LoginResponseInfo;
import com.renvivex.swstclient.model.user.http.login.LoginUserInfo;
import com.renvivex.swstclient.model.user.http.login.UserResponseInfo;
import com.renvivex.swstclient.model.user.http.register.RegisterResponseInfo;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.CrashLogger;
import com.renvivex.swstclient.transport.JsonUtils;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.PrefsUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionHandler extends BaseActionHandler {

    /**
     * Every action string is prefixed with this class's full name, so the actions cannot collide
     * with equally named actions of other handlers. Example: ACTION_LOGIN ends in ".action_login".
     */
    private static final String CLASS_NAME = UserActionHandler.class.getName();
    public static final String ACTION_NETWORK_FAILED = CLASS_NAME + ".action_network_failed";
    public static final String ACTION_CANCEL_REQUEST = CLASS_NAME + ".action_cancel_request";
    public static final String ACTION_LOGIN_SUCCESS = CLASS_NAME + ".action_login_success";
    public static final String ACTION_CHECK_PICTURE_FAILED = CLASS_NAME + ".action_check_picture_failed";
    public static final String ACTION_CHECK_REGISTER = CLASS_NAME + ".action_check_register";
    public static final String ACTION_CHECK_CODE = CLASS_NAME + ".action_check_code";
    public static final String ACTION_REGISTER = CLASS_NAME + ".action_register";
    public static final String ACTION_SETTINGS = CLASS_NAME + ".action_settings";
    public static final String ACTION_LOGIN = CLASS_NAME + ".action_login";
    public static final String ACTION_LOGOUT = CLASS_NAME + ".action_logout";
    public static final String ACTION_BIND_PHONE = CLASS_NAME + ".action_bind_phone";
    public static final String ACTION_RESET_PASSWORD = CLASS_NAME + ".action_reset_password";
    public static final String ACTION_CHECK_PICTURE = CLASS_NAME + ".action_check_picture";
    public static final String ACTION_FEEDBACK = CLASS_NAME + ".action_feedback";
    public static final String ACTION_SUNDAY = CLASS_NAME + ".action_sunday";
    public static final String ACTION_GET_USER_INFO = CLASS_NAME + ".action_get_user_info";

    // Hash codes of the messages that started the latest request of each kind;
    // responses for older messages are ignored.
    private int checkRegisterRequestId;
    private int checkCodeRequestId;
    private int registerRequestId;
    private int settingsRequestId;
    private int loginRequestId;
    private int logoutRequestId;
    private int bindPhoneRequestId;
    private int resetPasswordRequestId;
    private int checkPictureRequestId;
    private int feedbackRequestId;

    /**
     * One flag is shared by every request kind. ACTION_CANCEL_REQUEST sets it, and it then
     * silences the callbacks of all requests still in flight. Starting any new request clears it
     * again.
     */
    private boolean canceled;

    public UserActionHandler(EventBus eventBus) {

        // All sixteen action constants are registered here. onAction has no branch for
        // ACTION_NETWORK_FAILED or ACTION_LOGIN_SUCCESS, so those two reach onAction and do
        // nothing there.
        super(eventBus,
                ACTION_CHECK_REGISTER, ACTION_CHECK_CODE, ACTION_REGISTER,
                ACTION_SETTINGS, ACTION_LOGIN, ACTION_LOGOUT, ACTION_BIND_PHONE,
                ACTION_RESET_PASSWORD, ACTION_CHECK_PICTURE, ACTION_FEEDBACK,
                ACTION_NETWORK_FAILED, ACTION_CANCEL_REQUEST, ACTION_LOGIN_SUCCESS,
                ACTION_CHECK_PICTURE_FAILED, ACTION_SUNDAY, ACTION_GET_USER_INFO);
    }

    @Override
    public void onAction(EventMessage message, Object... data) {
        // A message with no action cannot match any branch, so it is ignored before the matching
        // starts.
        if (message == null || message.getAction() == null) {
            return;
        }

        if (matches(message, ACTION_CHECK_REGISTER)) {
            checkRegister(message, data);
        } else if (matches(message, ACTION_CHECK_CODE)) {
            checkCode(message, data);
        } else if (matches(message, ACTION_REGISTER)) {
            register(message, data);
        } else if (matches(message, ACTION_SETTINGS)) {
            updateNickname(message, data);
        } else if (matches(message, ACTION_LOGIN)) {
            login(message, data);
        } else if (matches(message, ACTION_LOGOUT)) {
            logout(message, data);
        } else if (matches(message, ACTION_BIND_PHONE)) {
            bindPhone(message, data);
        } else if (matches(message, ACTION_RESET_PASSWORD)) {
            resetPassword(message, data);
        } else if (matches(message, ACTION_CHECK_PICTURE)) {
            checkPicture(message);
        } else if (matches(message, ACTION_FEEDBACK)) {
            sendFeedback(message, data);
        } else if (matches(message, ACTION_CANCEL_REQUEST)) {
            // The flag is set before the cancel message is forwarded. Any callback that runs after
            // this point sees canceled as true and returns without dispatching.
            canceled = true;
            dispatch(message);
        } else if (matches(message, ACTION_CHECK_PICTURE_FAILED)) {
            // The captcha failure that checkPicture dispatches is registered here too, and
            // onAction only forwards it.
            dispatch(message);
        } else if (matches(message, ACTION_SUNDAY)) {
            uploadCrashReports();
        } else if (matches(message, ACTION_GET_USER_INFO)) {
            fetchUserInfo(message, data);
        }
    }

    private void uploadCrashReports() {
        Logger.debug(tag, "onSunday");
        final File logDir = CrashLogger.findCrashLogDir();
        // The upload starts only when a crash log directory exists and contains at least one
        // entry. A missing directory or an empty one just logs and returns.
        if (logDir != null && logDir.listFiles().length != 0) {
            ApiClient.getInstance().uploadCrashLog(logDir, "crash", "crash_client_android", new ResultCallback() {
                @Override
                public void onResult(String result) {
                    Logger.debug(tag, "onResponse: " + result);
                    // The whole directory is deleted only after the server has answered, so the
                    // same reports are not uploaded twice. When the upload fails, the empty
                    // onFailure leaves the files in place for a later ACTION_SUNDAY.
                    CrashLogger.deleteRecursively(logDir);
                }

                @Override
                public void onFailure() {

                }

            });
        } else {
            Logger.debug(tag, "onSunday return");
        }
    }

    private void checkRegister(final EventMessage message,
                               Object... data) {
        canceled = false;
        // The hash is stored before the request starts. A second check that begins before this
        // reply arrives overwrites it, and the older reply is then dropped.
        checkRegisterRequestId = message.hashCode();
        ApiClient.getInstance().verifyUsername((String) data[0],
                new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        Logger.debug(tag, "onResponse: " + result);
                        if (!isCurrentRequest(message, checkRegisterRequestId) || canceled) {
                            Logger.debug(tag, "onResponse return" + canceled);
                            return;
                        }

                        // Unlike most handlers here, this one dispatches the whole parsed response
                        // rather than just its status code. Receivers get the info object even
                        // when the status is non-zero, and that case is only logged.
                        UserExistResponseInfo info = JsonUtils.fromJson(result, UserExistResponseInfo.class);
                        if (info.getStatusCode() != 0) {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, info);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, checkRegisterRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void checkCode(final EventMessage message,
                           Object... data) {
        canceled = false;
        checkCodeRequestId = message.hashCode();
        // data must hold three strings at indexes 0 to 2. They are passed through in that order,
        // and a shorter array fails on the cast or the index.
        ApiClient.getInstance().sendSmsCode((String) data[0],
                (String) data[1],
                (String) data[2], new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, checkCodeRequestId) || canceled) {
                            return;
                        }

                        SimpleResponseInfo info = JsonUtils.fromJson(result, SimpleResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode != 0) {
                            Logger.error(message.getAction(), result);
                        }
                        // Only the status code is handed on. Receivers must treat 0 as success and
                        // anything else as a server-side rejection.
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, checkCodeRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void register(final EventMessage message,
                          Object... data) {
        canceled = false;
        registerRequestId = message.hashCode();
        // The username is captured in a final local because the callback must save this exact
        // value once the registration succeeds.
        final String username = (String) data[0];
        ApiClient.getInstance().register(username,
                (String) data[1],
                (String) data[2], new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, registerRequestId) || canceled) {
                            return;
                        }

                        RegisterResponseInfo info = JsonUtils.fromJson(result, RegisterResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode == 0) {
                            // The username and the token from the response are both written before
                            // UserSession is told that user info changed. A non-zero status stores
                            // nothing and is only logged.
                            PrefsUtils.putString("username", username);
                            PrefsUtils.putString("token", info.getData().getToken());
                            UserSession.getInstance().update(new UserInfoChangedEvent());
                        } else {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, registerRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void updateNickname(final EventMessage message,
                                Object... data) {
        canceled = false;
        settingsRequestId = message.hashCode();
        // data[1] is the nickname to set, and it is also saved locally on success. data[0] is
        // passed to the request unchanged.
        final String nickName = (String) data[1];
        ApiClient.getInstance().updateNickname((String) data[0],
                nickName,
               new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, settingsRequestId) || canceled) {
                            return;
                        }

                        HttpBaseInfo info = JsonUtils.fromJson(result, HttpBaseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode == 0) {
                            // Setting key_is_login completes a login that handleLoginResponse left
                            // unmarked when the account had no nickname.
                            PrefsUtils.putBoolean("key_is_login", true);
                            PrefsUtils.putString("nickName", nickName);
                            UserSession.getInstance().update(new UserInfoChangedEvent());
                        } else {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, settingsRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void fetchUserInfo(final EventMessage message,
                               Object... data) {
        // No request id is recorded here, and neither callback checks canceled. Every reply to a
        // user-info request is processed, even if a newer one or a cancel has come in since.
        canceled = false;
        final String username = (String) data[0];
        ApiClient.getInstance().getUserInfo(username,
                new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        UserResponseInfo info = JsonUtils.fromJson(result, UserResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode == 0) {
                            LoginUserInfo userInfo = info.getData();
                            String loginName = getLoginName(userInfo);
                            // LoginHelper receives the username given in data[0] as its first
                            // argument. The other fields come from the response, as they do after
                            // a login.
                            LoginHelper.saveLoginInfo(username, loginName, userInfo.getNickName(),
                                    userInfo.getRoleId(), userInfo.getUid(), userInfo.isStudentCode());
                            UserSession.getInstance().update(new UserInfoChangedEvent());
                        } else {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        Logger.error(tag, "onFailure");
                       // A transport failure dispatches the original message with status -1 rather
                       // than ACTION_NETWORK_FAILED. Receivers must therefore read -1 as the
                       // failure case.
                       dispatch(message, -1);
                    }
                });
    }

    private void login(final EventMessage message,
                       Object... data) {
        // The stored-token logout runs first. It resets canceled and logoutRequestId, and only
        // then does this login take its own request id.
        logoutWithStoredToken();
        canceled = false;
        loginRequestId = message.hashCode();
        // data[0] and data[1] are required, while the auth type and the extra info are optional.
        // Example: a two-element data array sends null for both, and a three-element one sends
        // null only for the extra info.
        final String authType = data.length > 2 ? (String) data[2] : null;
        final String otherInfo = data.length > 3 ? (String) data[3] : null;
        ApiClient.getInstance().login((String) data[0],
                (String) data[1],
                authType,
                otherInfo,
                new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, loginRequestId) || canceled) {
                            return;
                        }
                        handleLoginResponse(message, result);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, loginRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void logout(final EventMessage message,
                        Object... data) {
        canceled = false;
        logoutRequestId = message.hashCode();
        // The login flags are removed before the server answers. The app therefore counts as
        // logged out even if the logout request fails.
        PrefsUtils.remove("key_is_login");
        PrefsUtils.remove("key_is_quick_login");
        // data[0] is the access token to revoke, as logoutWithStoredToken shows. Neither callback
        // dispatches anything, so callers get no result message for a logout.
        ApiClient.getInstance().logout((String) data[0],
                new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, logoutRequestId) || canceled) {
                            return;
                        }
                        SimpleResponseInfo info = JsonUtils.fromJson(result, SimpleResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode == 0 || statusCode == 401) {
                            // 1. 请求注销账户接口成功
                            // 2. 账户过期
                            PrefsUtils.remove("key_access_token");
                        } else {
                            Logger.error(message.getAction(), result);
                            // When the server rejects the logout for any status other than 0 or
                            // 401, the session's current token is written back.
                            // logoutWithStoredToken then retries the logout at the next login.
                            PrefsUtils.putString("key_access_token", UserSession.getInstance().getToken());
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, logoutRequestId) || canceled) {
                            return;
                        }
                        // A transport failure keeps the token stored in the same way, so the next
                        // login attempt revokes it.
                        PrefsUtils.putString("key_access_token", UserSession.getInstance().getToken());
                    }
                });
    }

    private void bindPhone(final EventMessage message,
                           Object... data) {
        canceled = false;
        bindPhoneRequestId = message.hashCode();
        // Three strings are required at data[0] to data[2], passed through in order. The reply is
        // reduced to its status code, as in checkCode.
        ApiClient.getInstance().bindPhone((String) data[0],
                (String) data[1],
                (String) data[2], new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, bindPhoneRequestId) || canceled) {
                            return;
                        }
                        SimpleResponseInfo info = JsonUtils.fromJson(result, SimpleResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode != 0) {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, bindPhoneRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void resetPassword(final EventMessage message,
                               Object... data) {
        canceled = false;
        resetPasswordRequestId = message.hashCode();
        ApiClient.getInstance().resetPassword((String) data[0],
                (String) data[1],
                (String) data[2], new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, resetPasswordRequestId) || canceled) {
                            return;
                        }
                        // The reply is parsed as a LoginResponseInfo, but only its status code is
                        // used, and nothing is stored locally.
                        LoginResponseInfo info = JsonUtils.fromJson(result, LoginResponseInfo.class);
                        int statusCode = info.getStatusCode();
                        if (statusCode != 0) {
                            Logger.error(message.getAction(), result);
                        }
                        dispatch(message, statusCode);
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, resetPasswordRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    private void checkPicture(final EventMessage message) {
        canceled = false;
        checkPictureRequestId = message.hashCode();
        // The request takes no arguments, and the message itself serves only as the request id.
        ApiClient.getInstance().fetchCaptchaImage(new ResultCallback() {
            @Override
            public void onResult(String result) {
                if (!isCurrentRequest(message, checkPictureRequestId) || canceled) {
                    return;
                }
                CheckPictureResponseInfo info = JsonUtils.fromJson(result, CheckPictureResponseInfo.class);
                if (info.getStatusCode() != 0) {
                    Logger.error(message.getAction(), result);
                }
                dispatch(message, info);
            }

            @Override
            public void onFailure() {
                if (!isCurrentRequest(message, checkPictureRequestId) || canceled) {
                    return;
                }
                // On failure, two messages are dispatched in this order: the captcha-specific
                // failure first, then the generic network failure.
                dispatch(new EventMessage(ACTION_CHECK_PICTURE_FAILED));
                dispatch(new EventMessage(ACTION_NETWORK_FAILED));
            }
        });
    }

    private void sendFeedback(final EventMessage message,
                              Object ... data) {
        canceled = false;
        feedbackRequestId = message.hashCode();

        ApiClient.getInstance().submitFeedback((String) data[0],
                (String) data[1],
                new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!isCurrentRequest(message, feedbackRequestId) || canceled) {
                            return;
                        }
                        try {
                            // This endpoint is read from raw JSON, and success is a "status" field
                            // equal to 200, not a status code of 0 as elsewhere.
                            JSONObject object = new JSONObject(result);
                            int errorCode = object.getInt("status");
                            if (errorCode == 200) {
                                // On success, the original message is dispatched with no data
                                // attached.
                                dispatch(message);
                            } else {
                                dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                            }
                        } catch (JSONException e) {
                            // A reply without a readable integer "status" field is reported the
                            // same way as a non-200 status or a transport failure.
                            dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (!isCurrentRequest(message, feedbackRequestId) || canceled) {
                            return;
                        }
                        dispatch(new EventMessage(ACTION_NETWORK_FAILED));
                    }
                });
    }

    /**
     * A reply counts as current when its message's hash equals the one stored for that request
     * kind. Example: message A stores 123, then message B overwrites it with 456, and A's callback
     * then compares 123 with 456 and is dropped.
     */
    private boolean isCurrentRequest(EventMessage message, int hashCode) {
        return message.hashCode() == hashCode;
    }

    // Logs out a session whose access token is still stored from an earlier login.
    private void logoutWithStoredToken() {
        // Within this class, the token is written back here only after a logout that did not
        // succeed. An empty value means there is nothing left to revoke.
        String token = PrefsUtils.getString("key_access_token");
        if (!TextUtils.isEmpty(token)) {
            // A fresh message is built because this logout has no caller message to answer, and it
            // still needs its own request id.
            logout(new EventMessage(ACTION_LOGOUT), token);
        }
    }

    private void handleLoginResponse(EventMessage message,
                                     String result) {
        LoginResponseInfo info = JsonUtils.fromJson(result, LoginResponseInfo.class);
        int statusCode = info.getStatusCode();
        if (statusCode == 0) {
            // A successful reply carries both the token and the user record. The login name is the
            // username for student-code accounts and the phone number otherwise.
            LoginUserInfo userInfo = info.getData().getUser();
            String loginName = getLoginName(userInfo);
            // The login info is saved and the session is refreshed before any branch runs. This
            // happens even when the user is then sent to phone binding or nickname setup.
            LoginHelper.saveLoginInfo(info.getData().getToken(), loginName, userInfo.getNickName(),
                    userInfo.getRoleId(), userInfo.getUid(), userInfo.isStudentCode());
            UserSession.getInstance().update(new UserInfoChangedEvent());
            // An account that is not a student account and has no phone must bind one first. The
            // login flags are cleared so the app does not treat the user as logged in until that
            // step is done.
            if (TextUtils.isEmpty(userInfo.getPhone()) && !userInfo.isStudentCode()) {
                PrefsUtils.remove("key_is_login");
                PrefsUtils.remove("key_is_quick_login");
                EventBus.getInstance().post(new EventMessage(ActionHandler.actionShowBind));
            } else if (TextUtils.isEmpty(userInfo.getNickName())) {
                PrefsUtils.remove("key_is_login");
                PrefsUtils.remove("key_is_quick_login");
                // This step is reached only when a phone is present or the account is a student
                // account, but no nickname is set. The token goes along with the settings action,
                // and updateNickname later sets key_is_login once a nickname is accepted.
                EventBus.getInstance()
                        .post(new EventMessage(ActionHandler.actionShowSettings), info.getData().getToken());
            } else {
                dispatch(new EventMessage(ACTION_LOGIN_SUCCESS));
            }
            // The account type is recorded after every successful login, whichever of the three
            // branches ran.
            saveAccountType();
        } else {
            Logger.error(message.getAction(), result);
        }
        // The original message is dispatched with the status code in every case, in addition to
        // any bind, settings or success message posted above.
        dispatch(message, statusCode);
    }

    private void saveAccountType() {
        // The tracked value is "student" or "renvivex", depending on the session.
        Analytics.setUserProperty("account_type", UserSession.getInstance().isStudent() ? "student" : "renvivex");
    }

    /**
     * Student-code accounts are identified by username and all other accounts by phone. Example: a
     * non-student user with phone "123" gets "123" as the login name.
     */
    private String getLoginName(LoginUserInfo userInfo) {
        return (userInfo.isStudentCode() ? userInfo.getUsername() : userInfo.getPhone());
    }

}

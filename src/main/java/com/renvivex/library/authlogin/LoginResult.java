/*
 * Reads a login reply's token, session id, server package name and error code from a Bundle,
 * defaulting missing keys to empty strings and code 0, and turns the code into one result state
 * for callers.
 */
package com.renvivex.library.authlogin;

import android.os.Bundle;
import android.text.TextUtils;

final class LoginResult extends AuthMessage {

    private String token = "";
    private String serverSessionId = "";
    private String serverPackageName = "";
    private int errorCode = 0;
    private int state = 0;

    /**
     * State mapping: error_code 0 gives RESULT_TOKEN, error_code 2 gives RESULT_CANCELLED, and any
     * other positive code gives RESULT_ERROR. All of this applies only when serverPackageName is
     * non-empty.
     */
    LoginResult(Bundle data) {
        super(data);
        if (data != null) {
            this.token = data.getString("token", "");
            this.serverSessionId = data.getString("serverSessionId", "");
            this.serverPackageName = data.getString("serverPackageName", "");
            this.errorCode = data.getInt("error_code", 0);
            // Without a server package name no code is trusted, and the state stays unset.
            if (!TextUtils.isEmpty(serverPackageName)) {
                if (errorCode == 0) {
                    this.state = AuthConstants.RESULT_TOKEN; //认证成功
                } else if (errorCode > 0) {
                    if (errorCode == 2) {
                        this.state = AuthConstants.RESULT_CANCELLED;
                    } else {
                        this.state = AuthConstants.RESULT_ERROR; //认证失败
                    }
                }
            }
        }

        // Any path that left state at 0 (a null Bundle, an empty serverPackageName, or a negative
        // error_code) becomes an error with code 1. For example, error_code 0 with no
        // serverPackageName ends as RESULT_ERROR with errorCode 1, not as a token result.
        if (state == 0) {
            errorCode = 1;
            state = AuthConstants.RESULT_ERROR; //认证失败
        }
    }

    final String getToken() {
        return token;
    }

    final String getServerSessionId() {
        return serverSessionId;
    }

    final String getServerPackageName() {
        return serverPackageName;
    }

    final int getErrorCode() {
        return errorCode;
    }

    final int getState() {
        return state;
    }
}

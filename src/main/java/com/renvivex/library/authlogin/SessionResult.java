/*
 * Carries the server session id and server package name read from a Bundle, each empty when the
 * Bundle or key is absent. UcLoginManager's handler sends instances of this type to the session
 * callback, not the result callback.
 */
package com.renvivex.library.authlogin;

import android.os.Bundle;

final class SessionResult extends AuthMessage {
    private String serverSessionId = "";
    private String serverPackageName = "";

    SessionResult(Bundle data) {
        super(data);
        if (data != null) {
            serverSessionId = data.getString("serverSessionId", "");
            serverPackageName = data.getString("serverPackageName", "");
        }
    }

    final String getServerSessionId() {
        return serverSessionId;
    }

    final String getServerPackageName() {
        return serverPackageName;
    }
}

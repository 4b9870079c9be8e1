/*
 * Turns the auth app's state broadcasts into result messages for the shared UcLoginManager. An
 * initialized broadcast becomes a SessionResult and a login state becomes a LoginResult. A logout
 * becomes an EmptyResult when its error code is 0 and a LoginResult otherwise. Broadcasts without
 * an action or extras are ignored.
 */
package com.renvivex.library.authlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AuthBroadcastReceiver extends BroadcastReceiver {

    private UcLoginManager serviceClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        // handleAuthResult uses this field, so it must be set before the switch.
        serviceClient = UcLoginManager.getInstance(context);
        final String action = intent.getAction();
        final Bundle bundle = intent.getExtras();


        if (TextUtils.isEmpty(action) || bundle == null) {
            return;
        }

        switch (action) {
            case AuthConstants.ACTION_AUTH_STATE_INITIALIZED:
                serviceClient.dispatch(new SessionResult(bundle));
                break;
            case AuthConstants.ACTION_AUTH_STATE_CHANGED:
                // A missing state reads as 0, which matches neither constant, so the broadcast is
                // dropped.
                final int state = bundle.getInt(AuthConstants.EXTRA_STATE);
                if (state == AuthConstants.STATE_LOGIN) {
                    serviceClient.dispatch(new LoginResult(bundle));
                } else if (state == AuthConstants.STATE_LOGOUT) {
                    handleAuthResult(bundle);
                }
                break;
            default:
                break;
        }
    }

    private void handleAuthResult(Bundle bundle) {
        // A missing error code also reads as 0 and is treated as a clean logout.
        final int errorCode = bundle.getInt(AuthConstants.EXTRA_ERROR_CODE);
        if (errorCode == 0) {
            serviceClient.dispatch(new EmptyResult());
        } else {
            serviceClient.dispatch(new LoginResult(bundle));
        }
    }
}

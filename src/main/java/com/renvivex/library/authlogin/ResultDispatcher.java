/*
 * Hands each login result from UcLoginManager on to AuthManager's static dispatch.
 */
package com.renvivex.library.authlogin;

final class ResultDispatcher implements UcLoginManager.ResultCallback {

    @Override
    public final void onResult(AuthMessage message) {
        AuthManager.dispatchMessage(message);
    }
}

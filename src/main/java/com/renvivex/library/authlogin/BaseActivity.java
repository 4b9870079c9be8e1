package com.renvivex.library.authlogin;

final class BaseActivity implements UcLoginManager.ResultCallback {

    @Override
    public final void onResult(AuthMessage message) {
        AuthManager.dispatchMessage(message);
    }
}

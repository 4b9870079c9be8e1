/*
 * Sends a launch to the main screen or the login screen depending on the saved login, then
 * finishes so back does not return here. AccountActions is registered on the event bus before the
 * app-launched event is posted, so its handlers can receive it.
 */
package com.renvivex.swstclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.action.AccountActions;
import com.renvivex.swstclient.model.user.state.LoggedInState;
import com.renvivex.swstclient.transport.Analytics;

public class SplashScreenActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(AccountActions.class);
        postEvent(new EventMessage(AccountActions.ACTION_APP_LAUNCHED));
        if (AccountManager.getInstance().isLoggedIn()) {
            // A logged-in launch sets the account state before opening the main screen, then
            // reports the account type as an analytics user property.
            AccountManager.getInstance().setState(new LoggedInState());
            startActivity(new Intent(this, MainActivity.class));
            reportAccountType();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    @Override
    protected View getTopBarView() {
        return null;
    }

    private void reportAccountType() {
        Analytics.setUserProperty("account_type", AccountManager.getInstance().isStudentAccount() ? "student" : "example");
    }
}

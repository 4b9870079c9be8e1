/*
 * Hosts the login fragments in activity_login_content and switches between them on ActionHandler
 * events. onCreate registers ActionHandler with ClassRegistry and subscribes to four actions, and
 * onDestroy undoes both. The settings and forgot-password changes check stateSaved: if state was
 * saved, they are kept in pendingAction and run in onPostResume. The back key is offered to the
 * current fragment first, then pops the back stack or moves the task to the background.
 */
package com.renvivex.swstclient.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action2.ActionHandler;
import com.renvivex.swstclient.fragment.BaseFragment;
import com.renvivex.swstclient.fragment.BindPhoneFragment;
import com.renvivex.swstclient.fragment.LoginHomeFragment;
import com.renvivex.swstclient.fragment.LoginPasswordFragment;
import com.renvivex.swstclient.fragment.LoginSettingsFragment;
import com.renvivex.swstclient.fragment.RegisterFragment;
import com.renvivex.swstclient.listener.Refreshable;
import com.renvivex.swstclient.transport.FragmentUtil;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements EventListener, Refreshable {

    /**
     * True from onSaveInstanceState until the next onResume.
     */
    private boolean stateSaved;
    private FragmentManager fragmentManager;
    /**
     * Holds at most one deferred fragment change; a second request while state is saved replaces
     * the first.
     */
    private Runnable pendingAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Logger.debug(TAG, "onCreate");
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), ActionHandler.class);
        registerListener(this, ActionHandler.actionShowBind, ActionHandler.actionShowPassword,
                ActionHandler.actionShowRegister, ActionHandler.actionShowSettings);
        fragmentManager = getFragmentManager();
        // The home fragment is added only on a fresh start; when savedInstanceState is present,
        // the fragment manager restores the fragments itself.
        showWelcomeIfNew(savedInstanceState);
    }

    private void showPhoneInput(String phone) {
        FragmentUtil.showFragmentWithArgument(R.id.activity_login_content, fragmentManager,
                RegisterFragment.newInstance(), "key_phone", phone);
    }

    /**
     * Pops the current back-stack entry, then shows the settings fragment with the token under
     * "x-auth-token".
     */
    private void showAuthTokenInput(String authToken) {
        fragmentManager.popBackStack();
        FragmentUtil.showFragmentWithArgument(R.id.activity_login_content, fragmentManager,
                LoginSettingsFragment.newInstance(), "x-auth-token", authToken);
    }

    private void showPasswordInput(String phone) {
        Logger.debug(TAG, "showPasswordFragment: " + phone);
        FragmentUtil.showFragmentWithArgument(R.id.activity_login_content, fragmentManager,
                LoginPasswordFragment.newInstance(), "key_phone",
                phone);
    }

    private void showForgotPassword() {
        // Pops the current back-stack entry before showing BindPhoneFragment.
        fragmentManager.popBackStack();
        FragmentUtil.showFragment(R.id.activity_login_content, fragmentManager, BindPhoneFragment.newInstance());
    }

    private void showWelcomeIfNew(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentUtil.addFragment(R.id.activity_login_content, fragmentManager,
                    LoginHomeFragment.newInstance());
        }
    }

    /**
     * Always consumes the back key. The fragment in the content area must be a BaseFragment, and
     * navigation happens only if it does not intercept.
     */
    private boolean handleBackKey() {
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.activity_login_content);
        boolean interceptBack = fragment.interceptBack();
        if (!interceptBack) {
            navigateBack();
        }
        return true;
    }

    /**
     * Pops one back-stack entry if there is any; otherwise it moves the task to the background
     * instead of finishing.
     */
    private void navigateBack() {
        Logger.error(TAG, "doBackAction");
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.error(TAG, "doBackAction popBackStack");
            fragmentManager.popBackStack();
        } else {
            Logger.error(TAG, "doBackAction moveTaskToBack");
            moveTaskToBack(true);
        }
    }

    @Override
    protected View getTopBarView() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ret = handleBackKey();
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        unregisterListener(ActionHandler.actionShowBind, ActionHandler.actionShowPassword, ActionHandler.actionShowRegister, ActionHandler.actionShowSettings);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE), ActionHandler.class);
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // Refreshing is handled the same way as a back navigation.
        navigateBack();
    }

    @Override
    public void onEvent(EventMessage msg, Object... params) {
        // actionShowBind carries no params; the other three actions carry a String in params[0].
        Logger.debug(TAG, "callback: " + msg.toString());
        if (msg.equals(ActionHandler.actionShowBind)) {
            onForgotPasswordRequested();
        } else if (msg.equals(ActionHandler.actionShowPassword)) {
            showPasswordInput((String) params[0]);
        } else if (msg.equals(ActionHandler.actionShowRegister)) {
            showPhoneInput((String) params[0]);
        } else if (msg.equals(ActionHandler.actionShowSettings)) {
            handleAuthToken(params);
        }
    }

    private void handleAuthToken(final Object[] params) {
        if (stateSaved) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    showAuthTokenInput((String) params[0]);
                }
            };
        } else {
            showAuthTokenInput((String) params[0]);
        }
    }

    private void onForgotPasswordRequested() {
        if (stateSaved) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    showForgotPassword();
                }
            };
        } else {
            showForgotPassword();
        }
    }
}

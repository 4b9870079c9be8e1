package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the function screens: a screen sets whether it runs full screen or pads its top bar,
 * and how the back key ends it.
 */
public abstract class BaseFunctionActivity extends BaseActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onInitView();
        onInitData();
    }

    protected void onInitView() {
    }

    protected void onInitData() {
    }

    protected boolean usesTopBar() {
        return true;
    }

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void refreshTopBar() {
        initStatusBar();
    }

    protected void initStatusBar() {
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (usesTopBar()) {
            super.refreshTopBar();
        }
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
        if (!isBackHandled()) {
            onBackPressedAction();
        }
    }

    /** Called first on each back press, e.g. to report it. */
    protected void onBackClicked() {
    }

    /** True when the screen handles back itself and onBackPressedAction is skipped. */
    protected boolean isBackHandled() {
        return false;
    }

    protected void onBackPressedAction() {
        super.onBackPressed();
    }
}

package com.renvivex.swstclient.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.ImageButton;

/**
 * Base of the screens that show something on the display full screen: each one has a grab-screen
 * button whose visibility it picks, ends through finishWithResult, and handles back itself.
 */
public abstract class BaseGrabActivity extends BaseFunctionActivity {

    private ImageButton grabButton;

    @NonNull
    protected abstract ImageButton getGrabButton();

    /** The grab button's visibility (View.VISIBLE, INVISIBLE or GONE). */
    protected abstract int getGrabButtonVisibility();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        grabButton = getGrabButton();
        grabButton.setVisibility(getGrabButtonVisibility());
    }

    /** A screen that overrides Activity.isImmersive to true hides the status bar. */
    @Override
    protected boolean isFullScreen() {
        return isImmersive();
    }

    @Override
    protected void onBackPressedAction() {
        onBackAction();
    }

    /** What back does; by default the screen ends as cancelled. */
    protected void onBackAction() {
        finishWithResult(false);
    }

    /** Sets the screen's result: OK when it ended because its work is done. */
    protected void finishWithResult(boolean result) {
        setResult(result ? RESULT_OK : RESULT_CANCELED);
    }

    /** Drops the views the base holds; called as the screen finishes. */
    protected void releaseResources() {
        grabButton = null;
    }
}

package com.renvivex.swstclient.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.RemoteControlController;

/**
 * Takes the phone's soft keyboard for the remote desktop: what is typed goes to the display as
 * text and the field empties again, so a delete key reaches the screen as a key of its own.
 */
public class KeyBoardView extends EditText implements TextWatcher {
    private boolean shown;

    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        requestFocus();
        getInputMethodManager().showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide() {
        shown = false;
        getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        setVisibility(GONE);
    }

    /**
     * Gets the delete key the screen did not take. While the keyboard is shown it goes to the
     * display as a backspace and is consumed; the caller's flag is not needed for that.
     */
    public boolean setKeyboardEnabled(boolean enable) {
        if (shown) {
            EventBus.getInstance().post(new EventMessage(RemoteControlController.actionSendBackspace));
        }
        return shown;
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Text still being composed (e.g. pinyin) is sent once the keyboard commits it.
        if (text.length() == 0 || BaseInputConnection.getComposingSpanStart(text) != -1) {
            return;
        }
        EventBus.getInstance().post(new EventMessage(RemoteControlController.actionSendKeyboardString), text.toString());
        text.clear();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}

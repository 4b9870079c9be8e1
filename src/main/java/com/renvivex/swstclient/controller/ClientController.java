package com.renvivex.swstclient.controller;

import com.renvivex.swstclient.view.controller.ConnectKeyboardView;

/**
 * Collects the connect code typed on the keypad and shows it through its ControllerListener. The
 * keypad itself lives in the main screen's layout, so the screen binds it here and the connect
 * page picks it up.
 */
public class ClientController {

    private static ConnectKeyboardView keyboardView;

    private final ControllerListener controllerListener;
    private PasswordListener passwordListener;
    private boolean advancedMode;
    private int passwordLength;
    private String password = "";

    public ClientController(ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    public static void bindKeyboard(ConnectKeyboardView view) {
        keyboardView = view;
    }

    public static ConnectKeyboardView getKeyboardView() {
        return keyboardView;
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    /** A code typed in the other mode has the wrong length, so switching drops it. */
    public void setAdvancedMode(boolean advancedMode) {
        if (advancedMode != this.advancedMode) {
            setPassword("");
        }
        this.advancedMode = advancedMode;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    /** The blank key sends an empty label and adds nothing. */
    public void onDigitClick(String digit) {
        if (digit.isEmpty() || password.length() >= passwordLength) {
            return;
        }
        setPassword(password + digit);
        if (passwordListener != null) {
            passwordListener.onPasswordChanged();
        }
        if (password.length() == passwordLength) {
            String complete = password;
            // Cleared at once, so a failed attempt brings back an empty code to type again.
            setPassword("");
            if (passwordListener != null) {
                passwordListener.onPasswordComplete(complete);
            }
        }
    }

    public void onDeleteClick() {
        if (!password.isEmpty()) {
            setPassword(password.substring(0, password.length() - 1));
            if (passwordListener != null) {
                passwordListener.onPasswordChanged();
            }
        }
    }

    private void setPassword(String password) {
        this.password = password;
        controllerListener.setPassword(password);
    }

    public interface PasswordListener {
        void onPasswordChanged();

        void onPasswordComplete(String password);
    }

    public interface ControllerListener {
        void setPassword(String password);
    }
}

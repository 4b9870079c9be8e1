package com.renvivex.swstclient.transport;

import com.renvivex.easiair.client.R;

/**
 * Button looks for the app's alert dialogs: a text colour and a text size in sp, 0 where the
 * style leaves the theme's value.
 */
public enum DialogStyles {
    UPDATE_RECEIVER(R.color.utils_dialog_button, 0),
    ERROR_DIALOG(R.color.utils_dialog_error, 0),
    BUTTON_COLOR(R.color.utils_dialog_button, 0),
    BUTTON_TEXT_SIZE(0, 16);

    final int buttonColor;
    final float buttonTextSize;

    DialogStyles(int buttonColor, float buttonTextSize) {
        this.buttonColor = buttonColor;
        this.buttonTextSize = buttonTextSize;
    }
}

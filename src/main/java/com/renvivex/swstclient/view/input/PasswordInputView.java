/*
 * Turns the clearable row into a password row. An eye button is pinned at the right edge and the
 * clear button is moved to its left. showPassword keeps passwordVisible, the field's
 * transformation method and the eye icon in step. The eye button flips that state, and any other
 * click goes to the clear handling.
 */
package com.renvivex.swstclient.view.input;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.Analytics;

/**
 * A password row: the text is hidden until the eye button beside the clear button shows it.
 */
public class PasswordInputView extends ClearableInputView {

    private final ImageView visibleButton;
    private boolean passwordVisible;
    /** Names the form in the eye button's analytics event. */
    private String passwordType;

    public PasswordInputView(Context context) {
        this(context, null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The password variation tells the keyboard the field holds a password; showPassword then
        // decides how the text is drawn.
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        visibleButton = new ImageView(context);
        visibleButton.setId(View.generateViewId());
        visibleButton.setScaleType(ImageView.ScaleType.CENTER);
        visibleButton.setOnClickListener(this);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.input_button_size);
        LayoutParams visibleParams = new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
        visibleParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.password_visible_icon_left_margin);
        // The eye button takes the right edge that the clear button held in the parent class.
        visibleParams.addRule(ALIGN_PARENT_RIGHT);
        contentView.addView(visibleButton, visibleParams);
        LayoutParams clearParams = (LayoutParams) clearButton.getLayoutParams();
        // This runs before the first layout, so editing the clear button's params in place is
        // enough to move it left of the eye button.
        clearParams.removeRule(ALIGN_PARENT_RIGHT);
        clearParams.addRule(LEFT_OF, visibleButton.getId());
        // Starting hidden also gives the eye button its first icon, which it lacks until this
        // call.
        showPassword(false);
    }

    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }

    private void showPassword(boolean visible) {
        passwordVisible = visible;
        inputEditText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Puts the cursor at the end after each switch, e.g. at 8 for an eight-character password.
        inputEditText.setSelection(inputEditText.length());
        visibleButton.setImageResource(visible ? R.drawable.icon_password_visible
                : R.drawable.icon_password_hidden);
    }

    @Override
    public void onClick(View v) {
        if (v == visibleButton) {
            // passwordType is appended as it is, so with none set the event name ends in "null".
            Analytics.trackEvent("client_account_show_password_" + passwordType);
            showPassword(!passwordVisible);
        } else {
            // Any other click, the clear button's included, goes to the clear handling.
            super.onClick(v);
        }
    }
}

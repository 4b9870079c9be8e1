/*
 * Adds a single-line text field and a clear button to the row's content area. The button is pinned
 * right and the field fills the space to its left. A text watcher shows the button only while the
 * field is enabled and holds text. Tapping the button logs an analytics event named by clearType
 * and empties the field, which hides the button again through the same watcher. Subclasses move
 * the clear button by rewriting its layout rules. They reuse onClick by handling their own buttons
 * first and passing the rest up.
 */
package com.renvivex.swstclient.view.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.Analytics;

/**
 * A form row with a text field and a clear button that shows while the field holds text.
 */
public class ClearableInputView extends BaseInputView implements View.OnClickListener {

    protected final ImageView clearButton;
    protected final InputEditText inputEditText;
    /** Names the field in the clear button's analytics event. */
    private String clearType;

    public ClearableInputView(Context context) {
        this(context, null);
    }

    public ClearableInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearableInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearButton = new ImageView(context);
        // The id lets the field be placed LEFT_OF the button.
        clearButton.setId(View.generateViewId());
        clearButton.setImageResource(R.drawable.icon_input_clear);
        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setOnClickListener(this);
        // Hidden until the watcher sees text.
        clearButton.setVisibility(GONE);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.input_button_size);
        LayoutParams clearParams = new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
        // Pins the button to the right edge; subclasses remove this rule to put their own button
        // there.
        clearParams.addRule(ALIGN_PARENT_RIGHT);
        contentView.addView(clearButton, clearParams);

        inputEditText = new InputEditText(context);
        inputEditText.setId(View.generateViewId());
        // With no background, the row's line under the content serves as the field's underline.
        inputEditText.setBackground(null);
        inputEditText.setSingleLine();
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on each text change: typing "a" shows the button, and deleting it
                // hides it. A change in the enabled state alone does not recompute it; that waits
                // for the next text change.
                clearButton.setVisibility(s.length() > 0 && inputEditText.isEnabled() ? VISIBLE : GONE);
            }
        });
        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Anchoring left of the button keeps the typed text from running under it.
        inputParams.addRule(LEFT_OF, clearButton.getId());
        contentView.addView(inputEditText, inputParams);
    }

    @Override
    protected View getInputView() {
        return inputEditText;
    }

    public String getContent() {
        // Trimmed, so " 123 " reads as "123" and a field of spaces reads as empty, while the field
        // itself keeps the spaces.
        return inputEditText.getText().toString().trim();
    }

    public void setContent(String content) {
        inputEditText.setText(content);
    }

    public void setSelection(int index) {
        inputEditText.setSelection(index);
    }

    public void setCustomInputType(int type) {
        inputEditText.setCustomInputType(type);
    }

    public void setMaxLength(int maxLength) {
        // setFilters replaces any filters set before, so only this length cap applies afterwards.
        inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setClearType(String clearType) {
        this.clearType = clearType;
    }

    public void setImeOptions(int imeOptions) {
        inputEditText.setImeOptions(imeOptions);
    }

    public void addTextWatcher(TextWatcher watcher) {
        inputEditText.addTextChangedListener(watcher);
    }

    /** Empties the field and puts the focus back into it. */
    public void clearInput() {
        // Setting empty text fires the watcher, which hides the clear button; the focus then goes
        // back to the field.
        inputEditText.setText("");
        inputEditText.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            // With no clearType set the event is "client_account_clear_input"; with "phone" it is
            // "client_account_clear_phone".
            Analytics.trackEvent("client_account_clear_" + (TextUtils.isEmpty(clearType) ? "input" : clearType));
            clearInput();
        }
    }

    /** The field of a form row. */
    protected static class InputEditText extends EditText {

        public InputEditText(Context context) {
            super(context);
        }

        /**
         * Sets what the keyboard is told about the field without changing how its text shows,
         * e.g. a password variation asks for no suggestions on a visible account name.
         */
        public void setCustomInputType(int type) {
            setRawInputType(type);
        }
    }
}

package com.renvivex.swstclient.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that takes at most a set number of characters and reports the length after each
 * change, so a screen can show a counter.
 */
public class LimitLengthEditText extends EditText {

    private TextLengthListener lengthListener;

    public LimitLengthEditText(Context context) {
        this(context, null);
    }

    public LimitLengthEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LimitLengthEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lengthListener != null) {
                    lengthListener.onLengthChanged(s.length());
                }
            }
        });
    }

    /** Input past the limit is dropped. */
    public void setLengthLimit(int maxLength) {
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    public void setOnTextLengthChange(TextLengthListener listener) {
        lengthListener = listener;
    }

    public interface TextLengthListener {
        void onLengthChanged(int realLength);
    }
}

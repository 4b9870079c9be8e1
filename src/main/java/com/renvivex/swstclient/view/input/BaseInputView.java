/*
 * Lays out a form row in a RelativeLayout. A fixed-height title sits on the left, a content
 * container is placed right of it, and a one-pixel line is pushed below both by a top margin equal
 * to the row height. Subclasses put their widgets into contentView and override getInputView to
 * name the editable one. The hint, disable and focus helpers all act through that hook and do
 * nothing while it returns null, or, for hints, a view that is not a TextView.
 */
package com.renvivex.swstclient.view.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * One row of a login form: a title on the left, the row's content area (child 1, filled by
 * subclasses) to its right, and a line under both.
 */
public class BaseInputView extends RelativeLayout {

    private final TextView titleView;
    protected final RelativeLayout contentView;
    private final View lineView;

    public BaseInputView(Context context) {
        this(context, null);
    }

    public BaseInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int height = getResources().getDimensionPixelSize(R.dimen.input_row_height);
        titleView = new TextView(context);
        // RelativeLayout rules refer to views by id, so the title needs one before the content can
        // be placed RIGHT_OF it.
        titleView.setId(View.generateViewId());
        titleView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        titleView.setTextColor(getResources().getColor(R.color.input_title_color));
        titleView.setMinWidth(getResources().getDimensionPixelSize(R.dimen.input_title_width));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, height));

        contentView = new RelativeLayout(context);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        contentParams.addRule(RIGHT_OF, titleView.getId());
        addView(contentView, contentParams);

        lineView = new View(context);
        lineView.setBackgroundColor(getResources().getColor(R.color.login_line_color));
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // The line has no anchoring rule; a top margin of exactly the row height puts it just
        // under title and content, so both must keep that height.
        lineParams.topMargin = height;
        addView(lineView, lineParams);
    }

    /** The row's editable view, or null for a row that only shows text. */
    protected View getInputView() {
        // Base rows return null, which turns setHintText, disableEdit and requestInputFocus into
        // no-ops.
        return null;
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public String getTitleText() {
        return titleView.getText().toString();
    }

    /** Widens the title column to line up with rows whose titles are longer. */
    public void setTitleWidthLarge() {
        // This only raises the minimum width, so a title longer than the large width still grows
        // past it.
        titleView.setMinWidth(getResources().getDimensionPixelSize(R.dimen.input_title_width_large));
    }

    public void setHintText(String hint) {
        // A hint is set only when the input view is a TextView; EditText subclasses qualify.
        if (getInputView() instanceof TextView) {
            ((TextView) getInputView()).setHint(hint);
        }
    }

    public void setHintText(int resId) {
        setHintText(getResources().getString(resId));
    }

    public void setLineVisibility(boolean visible) {
        // INVISIBLE, not GONE, keeps the line's one pixel, so the row height stays the same.
        lineView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void disableEdit() {
        if (getInputView() != null) {
            getInputView().setEnabled(false);
        }
    }

    public void requestInputFocus() {
        if (getInputView() != null) {
            getInputView().requestFocus();
        }
    }
}

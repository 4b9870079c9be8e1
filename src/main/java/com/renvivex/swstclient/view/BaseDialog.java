/*
 * Builds a centered modal dialog with a title, a message, one action button and a close button.
 * The constructors are private, so instances come only from Builder. Builder creates the dialog in
 * its own constructor, and each setter writes straight into the inflated views. The window width
 * comes from a dimension resource, the height wraps its content and the gravity is centered.
 */
package com.renvivex.swstclient.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

public class BaseDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Button actionButton;

    /**
     * Falls back to the base_defined_dialog theme; both constructors end up inflating the layout
     * immediately.
     */
    private BaseDialog(Context context) {
        this(context, R.style.base_defined_dialog);
    }

    private BaseDialog(Context context, int theme) {
        super(context, theme);
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.base_dialog_layout);
        // The layout is set first, then the window is resized, so the content view gets the
        // resource width rather than the theme's default dialog width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = context.getResources().getDimensionPixelSize(R.dimen.out_of_range_window_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        titleView = findViewById(R.id.update_dialog_title_textview);
        actionButton = findViewById(R.id.update_dialog_one_button);
        messageView = findViewById(R.id.update_dialog_message_textview);
        // The close button only dismisses; it is not kept in a field because nothing else
        // configures it.
        Button closeButton = findViewById(R.id.update_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static class Builder {
        /**
         * One dialog per Builder: build() hands back this same instance, so setters called after
         * build() still change the shown dialog.
         */
        private BaseDialog dialog;

        public Builder(Context context){
            dialog = new BaseDialog(context);
        }

        public Builder setTitle(@StringRes int title) {
            dialog.titleView.setText(title);
            return this;
        }

        public Builder setMessage(String msg) {
            dialog.messageView.setText(msg);
            return this;
        }

        /**
         * The wrapper dismisses the dialog before running l, and l is called on every click, so it
         * must not be null.
         */
        public Builder setActionButton(@StringRes int text, final View.OnClickListener l) {
            dialog.actionButton.setText(text);
            dialog.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    l.onClick(v);
                }
            });
            return this;
        }

        public BaseDialog build() {
            return dialog;
        }
    }
}

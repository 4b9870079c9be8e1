/*
 * Builds a title-less Dialog from the dialog_confirm layout and hands each button tap to one
 * ConfirmDialogCallback. Text is set through the setters after construction. The callback may be
 * set at any time before a tap, and a tap with none set only closes the dialog.
 */
package com.renvivex.swstclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * A message with an action button and an optional retry button; the retry button shows only
 * once it has a text.
 */
public class ConfirmDialog extends Dialog {

    /** Answer of a ConfirmDialog; either button closes it. */
    public interface ConfirmDialogCallback {
        void onAction();

        void onRetry();
    }

    /** Answer of a yes/no question (DialogUtils.showConfirmDialog). */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    private final TextView messageView;
    private final Button actionButton;
    private final Button retryButton;
    private ConfirmDialogCallback callback;

    public ConfirmDialog(Context context, boolean cancelable) {
        super(context);
        // Must come before setContentView: Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        setCancelable(cancelable);
        messageView = findViewById(R.id.dialog_message);
        actionButton = findViewById(R.id.dialog_action);
        retryButton = findViewById(R.id.dialog_retry);
        actionButton.setOnClickListener(v -> {
            // Dismissing before the callback means a callback that opens another dialog does so
            // with this one already closed.
            dismiss();
            if (callback != null) {
                callback.onAction();
            }
        });
        retryButton.setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onRetry();
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setActionText(String text) {
        actionButton.setText(text);
    }

    public void setRetryText(String text) {
        retryButton.setText(text);
        retryButton.setVisibility(View.VISIBLE);
    }

    public void setCallback(ConfirmDialogCallback callback) {
        this.callback = callback;
    }
}

/*
 * Builds a title-less dialog from the dialog_toast layout and looks up its single text view once,
 * which setMessage then rewrites; nothing in this class dismisses it on a timer.
 */
package com.renvivex.swstclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * A short notice in a dialog; the caller closes it after a while.
 */
public class ToastDialog extends Dialog {

    private final TextView messageView;

    public ToastDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_toast);
        setCancelable(cancelable);
        // The lookup only finds the view because the layout was set on the line before.
        messageView = findViewById(R.id.dialog_message);
    }

    public void setMessage(String message) {
        // Unlike LoadingDialog, an empty message leaves the text view visible.
        messageView.setText(message);
    }
}

/*
 * Builds a title-less dialog from the dialog_loading layout and keeps its message view. setMessage
 * fills that view and hides it when the text is null or empty, so the spinner can stand alone
 * without leaving a blank line under it.
 */
package com.renvivex.swstclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * A spinner with an optional line of text, shown while the app waits for an answer.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        // The window feature has to be requested before setContentView, or the platform rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(cancelable);
        // A touch outside never dismisses the dialog, so with cancelable true only the back key
        // cancels it.
        setCanceledOnTouchOutside(false);
        messageView = findViewById(R.id.dialog_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // TextUtils.isEmpty treats null and "" alike: setMessage("") collapses the line to GONE,
        // and setMessage("Connecting") shows it again.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}

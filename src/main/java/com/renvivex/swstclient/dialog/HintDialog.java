/*
 * Builds a title-less Dialog from the dialog_hint layout, so any title is a view in that layout.
 * Taps reach the HintDialogListener after the dialog is dismissed; with no listener set they only
 * dismiss.
 */
package com.renvivex.swstclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * Explains something the user must change in the system settings, with a button that goes there
 * and one that does not. Either button closes the dialog.
 */
public class HintDialog extends Dialog {

    public interface HintDialogListener {
        void onCancelClick();

        void onSettingClick();
    }

    private final TextView titleView;
    private final TextView hintView;
    private HintDialogListener listener;

    public HintDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hint);
        titleView = findViewById(R.id.dialog_title);
        hintView = findViewById(R.id.dialog_message);
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancelClick();
            }
        });
        findViewById(R.id.dialog_setting).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onSettingClick();
            }
        });
    }

    /**
     * The text goes to the layout's own title view, since the window title bar was removed, and
     * that view is made visible. Only this resource-id overload is overridden, so
     * setTitle(CharSequence) still goes to Dialog's version.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setHint(String hint) {
        hintView.setText(hint);
    }

    public void setHintListener(HintDialogListener listener) {
        this.listener = listener;
    }
}

package com.renvivex.swstclient.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.callback.Finishable;
import com.renvivex.swstclient.dialog.ConfirmDialog;
import com.renvivex.swstclient.dialog.LoadingDialog;
import com.renvivex.swstclient.update.UpdateManager;
import com.renvivex.swstclient.view.BaseDialog;
import com.tencent.bugly.beta.UpgradeInfo;

/**
 * The app's common dialogs. The loading and disconnect dialogs exist once at a time, so any
 * screen can close them without holding a reference.
 */
public final class DialogUtils {

    private static LoadingDialog loadingDialog;
    private static Dialog disconnectDialog;

    private DialogUtils() {
    }

    /**
     * Back cancels the loading dialog and tells listener, so the screen can drop its request.
     */
    public static void showLoading(Context context, DialogInterface.OnCancelListener listener) {
        dismissLoading();
        loadingDialog = new LoadingDialog(context, true);
        loadingDialog.setMessage(context.getString(R.string.utils_loading));
        loadingDialog.setOnCancelListener(listener);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Two-button question; cancelling it counts as the negative answer.
     */
    public static void showConfirmDialog(Context context, String title, String message, String negative,
                                         String positive, final ConfirmDialog.ConfirmListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(negative, (dialog, which) -> listener.onCancel())
                .setPositiveButton(positive, (dialog, which) -> listener.onConfirm())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /**
     * One-button message. It cannot be cancelled, so action (may be null) always runs when it
     * closes.
     */
    public static Dialog showConfirmDialog(Context context, String message, String button, final Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(button, (d, which) -> {
                    if (action != null) {
                        action.run();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    public static void showTipDialog(Context context, String message, Runnable action) {
        showConfirmDialog(context, message, context.getString(R.string.utils_ok), action);
    }

    public static void showTipDialog(Context context, int messageId, Runnable action) {
        showTipDialog(context, context.getString(messageId), action);
    }

    /**
     * Told to wait while the display serves others; OK ends the screen through finishable when
     * there is one.
     */
    public static Dialog createWaitingDialog(Context context, final Finishable finishable) {
        return new AlertDialog.Builder(context).setMessage(R.string.utils_waiting)
                .setPositiveButton(R.string.utils_ok, (dialog, which) -> {
                    if (finishable != null) {
                        finishable.finishScreen();
                    }
                })
                .setCancelable(false)
                .create();
    }

    public static void showDisconnectDialog(Context context, Runnable action) {
        dismissDisconnectDialog();
        disconnectDialog = showConfirmDialog(context, context.getString(R.string.utils_disconnected),
                context.getString(R.string.utils_ok), action);
    }

    public static void dismissDisconnectDialog() {
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        disconnectDialog = null;
    }

    /**
     * Tells the user which name the display shows for this phone and where to change it.
     */
    public static void showDeviceNameDialog(Activity activity, Runnable action) {
        showTipDialog(activity, R.string.utils_device_name_hint, action);
    }

    /**
     * Styles the buttons of an AlertDialog. They exist only once it shows, so a dialog not yet
     * shown is styled when it does.
     */
    public static void applyStyle(final Dialog dialog, final DialogStyles style) {
        if (dialog.isShowing()) {
            styleButtons(dialog, style);
        } else {
            dialog.setOnShowListener(d -> styleButtons(dialog, style));
        }
    }

    private static void styleButtons(Dialog dialog, DialogStyles style) {
        if (!(dialog instanceof AlertDialog)) {
            return;
        }
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int id : which) {
            Button button = ((AlertDialog) dialog).getButton(id);
            if (button == null) {
                continue;
            }
            if (style.buttonColor != 0) {
                button.setTextColor(dialog.getContext().getResources().getColor(style.buttonColor, null));
            }
            if (style.buttonTextSize > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.buttonTextSize);
            }
        }
    }

    /**
     * Offers the downloaded version for install.
     */
    public static void showUpgradeDialog(UpgradeInfo info, final Activity activity) {
        new BaseDialog.Builder(activity).setTitle(R.string.update_dialog_title)
                .setMessage(activity.getString(R.string.about_update_finish, info.versionName))
                .setActionButton(R.string.about_update_and_install, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpdateManager.getInstance().installUpdate(activity.getApplicationContext());
                    }
                })
                .build().show();
    }

    /**
     * Needs no Context, so static fields can be sized with it.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}

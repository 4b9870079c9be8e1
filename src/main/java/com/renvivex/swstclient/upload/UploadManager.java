package com.renvivex.swstclient.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * What this phone may ask of the display, and the dialogs of a request to it: the wait while the
 * display decides, and its refusal. One request is open at a time, shown over the screen that made
 * it.
 */
public class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();
    /** The display let this phone in (its requests no longer wait for a teacher). */
    public static final int GRANT_STATE_GRANTED = 2;

    private final Set<Integer> capabilities = new HashSet<>();
    private int grantState;
    private AlertDialog dialog;
    private Activity owner;
    private UploadListener listener;

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /** The function types the connected display supports. */
    public synchronized void setCapabilities(int... functionTypes) {
        capabilities.clear();
        for (int type : functionTypes) {
            capabilities.add(type);
        }
    }

    public synchronized boolean hasCapability(int functionType) {
        return capabilities.contains(functionType);
    }

    public void setGrantState(int grantState) {
        this.grantState = grantState;
    }

    /** Whether the display works with grants, so that its teacher sees this phone by name. */
    public boolean isEnabled() {
        return grantState != 0;
    }

    /** A granted phone's requests start without waiting for the display's answer. */
    public boolean isAutoMode() {
        return grantState == GRANT_STATE_GRANTED;
    }

    /** The display protocol spoken here has no lock mode, so a display never locks this phone. */
    public boolean isLocked() {
        return false;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /** Shows the wait for the display's answer; cancelling it tells the listener. */
    public void show(Activity activity, boolean landscape) {
        showDialog(activity, landscape, R.string.upload_waiting, R.string.cancel, true);
    }

    /** Shows the display's refusal; confirming it tells the listener. */
    public void showError(Activity activity, boolean landscape) {
        showDialog(activity, landscape, R.string.upload_denied, R.string.common_iknow, false);
    }

    private void showDialog(Activity activity, boolean landscape, int message, int button,
            final boolean waiting) {
        dismiss(owner);
        if (activity.isFinishing()) {
            return;
        }
        owner = activity;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dialog = null;
                        if (listener == null) {
                            return;
                        }
                        if (waiting) {
                            listener.onCancelRequest();
                        } else {
                            listener.onConfirmRequest();
                        }
                    }
                }).show();
        if (landscape) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ScreenUtils.getScreenWidth() / 2;
            dialog.getWindow().setAttributes(params);
        }
    }

    /** A request waits for the display's teacher (grants on, this phone not let in yet), so it has no deadline. */
    public boolean isWaitingForGrant() {
        return isEnabled() && !isAutoMode();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Closes the dialog if the given screen shows it. */
    public void dismiss(Activity activity) {
        if (dialog != null && activity == owner) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Ends the request: the dialog closes and the listener is dropped. */
    public void reset() {
        dismiss(owner);
        owner = null;
        listener = null;
    }
}

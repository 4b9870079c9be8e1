/*
 * Counts taps and, after five taps with no gap over one second, shows a dialog listing the files
 * in the Logger's directory. Tapping a name opens that file in an outside text viewer through a
 * content URI, and the negative button deletes every listed file. A Handler message scheduled one
 * second after each tap puts the count back to zero, so tapCount is shared between onTap and the
 * handler and both must run on the handler's thread. After the dialog is shown, its window height
 * is set from a dimension resource.
 */
package com.renvivex.swstclient.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.view.WindowManager;

import com.renvivex.easiair.client.R;
import com.renvivex.log.Logger;

import java.io.File;

/**
 * Opens a list of the files in the Logger's directory after a tap sequence.
 */
public class LogDialogHelper {
    private Activity activity;
    private int tapCount;
    /**
     * Message code that handleMessage matches to zero the tap count.
     */
    private static final int MSG_RESET_TAPS = 547;
    private static final int RESET_DELAY_MS = 1000;

    public LogDialogHelper(Activity activity) {
        this.activity = activity;
    }

    // Five taps, each within a second of the previous one, open the log dialog
    public void onTap() {
        // Dropping the pending reset before posting a new one restarts the one-second window on
        // every tap. Without it, an earlier tap's reset could clear the count partway through a
        // sequence. Example: taps at 0, 0.8 and 1.5 s keep counting, because each reset is pushed
        // to one second after the latest tap.
        handler.removeMessages(MSG_RESET_TAPS);
        handler.sendEmptyMessageDelayed(MSG_RESET_TAPS, RESET_DELAY_MS);
        tapCount++;
        // The count goes back to zero before the dialog opens, so a sixth tap starts a new
        // sequence.
        if (tapCount == 5) {
            tapCount = 0;
            showLogDialog();
        }
    }

    /**
     * A Handler built with no Looper binds to the looper of the thread that creates the helper,
     * and handleMessage runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESET_TAPS) {
                tapCount = 0;
            }
        }
    };

    private void showLogDialog() {
        File logDir = new File(Logger.getLogDir());
        // A missing log directory, or a path that is a plain file, shows no dialog.
        if (!logDir.exists() || !logDir.isDirectory()) {
            return;
        }

        // names[i] and files[i] share an index, so the position picked in the list maps straight
        // back to its File.
        final File[] files = logDir.listFiles();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            names[i] = files[i].getName();
        }

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A file:// URI may not leave the app; the file provider grants the viewer a read.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority is the package name plus ".fileProvider" and must match a
                        // provider declared by the app. FileProvider throws if the file is outside
                        // that provider's configured paths.
                        intent.setDataAndType(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".fileProvider", files[which]), "text/plain");
                        activity.startActivity(intent);
                    }
                })
                .setPositiveButton(R.string.desktop_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("clear all log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the files listed when the dialog was built are deleted; files
                        // written later stay.
                        for (File f : files) {
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
        // The height is applied to the window's attributes after show().
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.logger_dialog_height);
        window.setAttributes(params);
    }
}

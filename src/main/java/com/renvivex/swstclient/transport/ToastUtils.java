/*
 * All four show overloads end in the last one. Resource ids are resolved through the caller's
 * context, and the forms without a duration use Toast.LENGTH_SHORT.
 */
package com.renvivex.swstclient.transport;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices. The application context keeps a toast from holding a closing screen.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, String text, int duration) {
        // The duration goes straight to Toast.makeText.
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }
}

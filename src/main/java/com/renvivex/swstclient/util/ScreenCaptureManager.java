package com.renvivex.swstclient.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvivex.log.Logger;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.ScreenPermissionActivity;
import com.renvivex.swstclient.service.ScreenCaptureService;

import java.lang.ref.WeakReference;

/**
 * Gets the user's screen-capture consent for the function grid: it opens ScreenPermissionActivity,
 * brings up the capture service the system asks for, and hands the result to the main screen's
 * ProjectionFragment.
 */
public class ScreenCaptureManager {
    private static final String TAG = "ScreenCaptureManager";
    private static volatile ScreenCaptureManager instance;

    private WeakReference<Activity> host = new WeakReference<>(null);
    private boolean capturing;
    private boolean serviceRunning;
    /** A granted result that waits for the capture service to reach the foreground. */
    private int pendingResultCode;
    private Intent pendingData;

    public static ScreenCaptureManager getInstance() {
        if (instance == null) {
            synchronized (ScreenCaptureManager.class) {
                if (instance == null) {
                    instance = new ScreenCaptureManager();
                }
            }
        }
        return instance;
    }

    /** The screen that asks for capture and gets the result. */
    public void init(Activity activity) {
        host = new WeakReference<>(activity);
    }

    public boolean isCapturing() {
        return capturing;
    }

    /** Starting capture asks the user for consent. */
    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
        Activity activity = host.get();
        if (capturing && activity != null) {
            activity.startActivity(new Intent(activity, ScreenPermissionActivity.class));
        }
    }

    /** Ends the capture service of the last session; the next consent starts it again. */
    public void updateService() {
        Activity activity = host.get();
        if (serviceRunning && activity != null) {
            activity.stopService(new Intent(activity, ScreenCaptureService.class));
        }
        serviceRunning = false;
    }

    public void onPermissionResult(Activity activity, int resultCode, Intent data) {
        Logger.debug(TAG, "onPermissionResult: " + resultCode);
        activity.finish();
        if (resultCode != Activity.RESULT_OK || data == null) {
            deliver(resultCode, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pendingResultCode = resultCode;
            pendingData = data;
            Context context = activity.getApplicationContext();
            context.startForegroundService(new Intent(context, ScreenCaptureService.class));
            serviceRunning = true;
        } else {
            deliver(resultCode, data);
        }
    }

    /** Called by the capture service once it runs in the foreground. */
    public void onServiceStarted() {
        if (pendingData != null) {
            Intent data = pendingData;
            pendingData = null;
            deliver(pendingResultCode, data);
        }
    }

    private void deliver(int resultCode, Intent data) {
        Activity activity = host.get();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getMenuFragment().handleScreenProjection(resultCode, data);
        }
    }
}

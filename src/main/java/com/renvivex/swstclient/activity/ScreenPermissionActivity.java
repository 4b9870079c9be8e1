/*
 * Asks the user for screen capture permission through the system MediaProjection dialog as soon as
 * the activity is created. The result code and data are passed, unchanged, to the shared
 * ScreenCaptureManager together with this activity. A new intent delivered to a running instance
 * closes it.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.renvivex.swstclient.util.ScreenCaptureManager;

public class ScreenPermissionActivity extends Activity {

    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN_CAPTURE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any further start request while the dialog is pending ends this instance instead of
        // asking again.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the capture request's result is handled; finishing the activity is left to
        // ScreenCaptureManager, which receives this activity.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            ScreenCaptureManager screenCapture = ScreenCaptureManager.getInstance();
            screenCapture.onPermissionResult(this, resultCode, data);
        }
    }

}

/*
 * Mirrors a remote desktop full screen: onCreate registers RemoteDesktopHandler and
 * RemoteControlController, routes decoded frames from RemoteDesktopClient into RemoteScreenView
 * and posts PREPARE_REQUEST, after which handler events drive the connecting view, the
 * UploadManager prompt and the dialogs. A SUCCESS event starts remote control and records the
 * start time, while OUT_OF_LIMITATION, FAIL, ACTION_SERVER_DENY and ACTION_SERVER_CLOSE set flags
 * that keep finish from sending stop requests. finish releases everything through
 * releaseResources, which resets UploadManager, posts the heartbeat lock, unregisters the handler
 * events and removes the two registered classes. A separate listener tracks connection state,
 * which also decides whether the timeout dialog appears.
 */
package com.renvivex.swstclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.action.RemoteControlController;
import com.renvivex.swstclient.action.RemoteDesktopHandler;
import com.renvivex.swstclient.connect.RemoteDesktopClient;
import com.renvivex.swstclient.helper.PayloadDecoder;
import com.renvivex.swstclient.model.FrameData;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DeviceUtils;
import com.renvivex.swstclient.transport.DialogStyles;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;
import com.renvivex.swstclient.view.RemoteScreenView;

public class RemoteDesktopActivity extends BaseFunctionActivity implements UploadListener {
    /**
     * Minimum length, in characters, that resource-based dialog messages are padded to with
     * spaces.
     */
    private static final int MESSAGE_PAD_LENGTH = 30;
    /**
     * Set when the request is rejected or fails; releaseResources then skips both stop requests.
     */
    private boolean requestFailed;
    /**
     * Set when the server closes the session; it also suppresses the stop requests.
     */
    private boolean masterOccupied;
    private RemoteScreenView mirrorView;
    private UploadManager uploadManager = UploadManager.getInstance();
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage eventMessage, Object... objects) {
            if (eventMessage.equals(RemoteDesktopHandler.QUIT)) {
                finish();
            } else if (eventMessage.equals(RemoteDesktopHandler.KEYBOARD)) {
                mirrorView.toggleKeyboard();
            } else if (eventMessage.equals(RemoteDesktopHandler.OUT_OF_LIMITATION)) {
                showControlOccupied();
                // Marks the request failed so the later finish sends no stop requests; the
                // dialog's action posts QUIT, which finishes the screen.
                requestFailed = true;
                mirrorView.hideConnecting();
                uploadManager.dismiss(RemoteDesktopActivity.this);
                reportFailure();
            } else if (eventMessage.equals(RemoteDesktopHandler.TIMEOUT)) {
                // A timeout clears the failure flag, so a stop request can still be sent; the
                // dialog's retry posts PREPARE_REQUEST again.
                requestFailed = false;
                showTimeoutDialog();
                mirrorView.hideConnecting();
                reportFailure();
            } else if (eventMessage.equals(RemoteDesktopHandler.PREPARE_REQUEST)) {
                // The connecting view is shown only when the upload manager prompt is not already
                // open; the prompt's second argument is true on phones and false on tablets.
                if (!uploadManager.isShowing()) {
                    mirrorView.showConnecting();
                }
                uploadManager.show(RemoteDesktopActivity.this, !DeviceUtils.isTablet());
            } else if (eventMessage.equals(RemoteDesktopHandler.SUCCESS)) {
                requestFailed = false;
                mirrorView.hideConnecting();
                uploadManager.dismiss(RemoteDesktopActivity.this);
                // Control is started with argument 2. controlStarted makes finish send
                // actionStopRequest. startTime feeds the running-time analytics.
                postEvent(new EventMessage(RemoteControlController.actionStartRequest), 2);
                controlStarted = true;
                startTime = SystemClock.elapsedRealtime();
            } else if (eventMessage.equals(RemoteDesktopHandler.FAIL)) {
                requestFailed = true;
                // The failure reason arrives either as text or as a string resource id.
                if (objects[0] instanceof String) {
                    showMessage((String) objects[0]);
                } else {
                    showMessageRes((int) objects[0]);
                }
                reportFailure();
            } else if (eventMessage.equals(RemoteDesktopHandler.ACTION_SERVER_DENY)) {
                requestFailed = true;
                uploadManager.dismiss(RemoteDesktopActivity.this);
                uploadManager.showError(RemoteDesktopActivity.this, !DeviceUtils.isTablet());
            } else if (eventMessage.equals(RemoteDesktopHandler.ACTION_SERVER_CLOSE)) {
                // Close code 2 shows the master-control tip first and finishes when its action
                // runs; any other code finishes at once, and both paths set masterOccupied.
                if ((int) objects[0] == 2) {
                    DialogUtils.showTipDialog(RemoteDesktopActivity.this, R.string.master_control_occupy, new Runnable() {
                        @Override
                        public void run() {
                            masterOccupied = true;
                            finish();
                        }
                    });
                } else {
                    masterOccupied = true;
                    finish();
                }
            }
        }
    };
    /**
     * Set on SUCCESS; finish sends actionStopRequest only when it is true.
     */
    private boolean controlStarted;
    /**
     * Zero until SUCCESS, so finish records running time only for sessions that started.
     */
    private long startTime;
    /**
     * Last reported connection state; while true the timeout dialog is not shown.
     */
    private boolean connected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackFunction("desktop");
        // Both classes are registered before PREPARE_REQUEST reaches them; releaseResources
        // removes them with ACTION_REMOVE.
        postEvent(new EventMessage(ClassRegistry.ACTION_PUT), RemoteDesktopHandler.class, RemoteControlController.class);
        mirrorView = new RemoteScreenView(this);
        setContentView(mirrorView);
        // Decoded frames go straight to the mirror view for drawing.
        RemoteDesktopClient.getInstance().setFrameListener(new PayloadDecoder.PayloadListener() {
            @Override
            public void onPayload(FrameData frameData) {
                mirrorView.pushFrame(frameData);
            }
        });
        // Handler events are subscribed before PREPARE_REQUEST is posted so the first replies are
        // caught.
        registerEvents();
        postEvent(new EventMessage(RemoteDesktopHandler.PREPARE_REQUEST));
        registerListener(new EventListener() {
            @Override
            public void onEvent(EventMessage eventMessage, Object... objects) {
                if (eventMessage.equals(ClientActions.ACTION_CONNECTION_STATE)) {
                    // State 1 counts as true and any other value as false.
                    handleConnectResult(((int)objects[0]) == 1);
                }
            }
        }, ClientActions.ACTION_CONNECTION_STATE);
        // UploadManager calls back onCancelRequest or onConfirmRequest, and both finish the
        // screen.
        uploadManager.setListener(this);
        // Keeps the display on while mirroring.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initStatusBar() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks for the connection state each time the screen becomes visible; the answer arrives
        // through the listener registered in onCreate.
        postEvent(new EventMessage(ClientActions.ACTION_CHECK_CONNECTION));
    }

    protected void handleConnectResult(boolean result) {
        // True sets connected and shows the disconnect dialog, whose action finishes the screen;
        // false clears the flag and dismisses that dialog.
        if (result) {
            connected = true;
            DialogUtils.showDisconnectDialog(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            connected = false;
            DialogUtils.dismissDisconnectDialog();
        }
    }

    @Override
    protected void onDestroy() {
        mirrorView.stopStream();
        // The frame listener set in onCreate is dropped unless the client is already destroyed.
        if (RemoteDesktopClient.isRunning()) {
            RemoteDesktopClient.getInstance().setFrameListener(null);
        }
        // Only the connection-state listener is removed here; the handler events are unregistered
        // in releaseResources.
        unregisterListener(new String[]{ClientActions.ACTION_CONNECTION_STATE});
        super.onDestroy();
    }

    @Override
    protected boolean usesTopBar() {
        return false;
    }

    @Override
    protected void onBackPressedAction() {
        // Do nothing
    }

    @Override
    protected View getTopBarView() {
        return null;
    }

    private void registerEvents() {
        registerListener(eventListener, RemoteDesktopHandler.QUIT, RemoteDesktopHandler.KEYBOARD,
                RemoteDesktopHandler.OUT_OF_LIMITATION, RemoteDesktopHandler.TIMEOUT,
                RemoteDesktopHandler.PREPARE_REQUEST, RemoteDesktopHandler.SUCCESS,
                RemoteDesktopHandler.FAIL, RemoteDesktopHandler.ACTION_SERVER_DENY,
                RemoteDesktopHandler.ACTION_SERVER_CLOSE);
    }

    private void reportFailure() {
        Analytics.trackEvent("client_desktop_mirror_failure");
    }

    private void showControlOccupied() {
        // The dialog's action posts QUIT, which the event listener turns into finish.
        DialogUtils.showTipDialog(this, R.string.control_occupy, new Runnable() {
            @Override
            public void run() {
                postEvent(new EventMessage(RemoteDesktopHandler.QUIT));
            }
        });
    }

    private void showMessageRes(int resId) {
        showMessage(buildPaddedMessage(resId));
    }

    private void showMessage(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                .setMessage(message)
                .setPositiveButton(R.string.desktop_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // QUIT reaches the event listener, which finishes the screen.
                        postEvent(new EventMessage(RemoteDesktopHandler.QUIT));
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        DialogUtils.applyStyle(dialog, DialogStyles.BUTTON_COLOR);
    }

    private void showTimeoutDialog() {
        // Skipped while the connection state reports connected.
        if (!connected) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    .setMessage(buildPaddedMessage(R.string.desktop_timeout))
                    .setPositiveButton(R.string.about_retry_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postEvent(new EventMessage(RemoteDesktopHandler.PREPARE_REQUEST));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            // Half the screen width, for example 540 px on a 1080 px wide screen.
            setDialogWidth(dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            DialogUtils.applyStyle(dialog, DialogStyles.BUTTON_COLOR);
        }
    }

    private String buildPaddedMessage(int messageRes) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(messageRes));
        // Example: a 12-character message gets 18 spaces to reach 30; messages of 30 or more
        // characters are returned unchanged.
        while (builder.length() < MESSAGE_PAD_LENGTH) {
            builder.append(' ');
        }
        return builder.toString();
    }

    private void setDialogWidth(AlertDialog dialog) {
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = (int) (ScreenUtils.getScreenWidth() * 0.5);
        w.setAttributes(lp);
    }

    private void resetLoadingState() {
        uploadManager.reset();
        // Posted straight to EventBus with false as its argument.
        EventBus.getInstance().post(new EventMessage(HeartbeatModule.ACTION_LOCK_HEARTBEAT), false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Delete key press is consumed when setKeyboardEnabled(false) returns true; other keys
        // fall through to the default handling.
        if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            return mirrorView.setKeyboardEnabled(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Resources are released first, then running time is tracked from startTime.
        releaseResources();
        if (startTime != 0) {
            Analytics.trackDuration("client_desktop_mirror_running_time", startTime);
        }
        super.finish();
    }

    private void releaseResources() {
        // actionStopRequest is sent only if control was started. The request is reset and the
        // heartbeat lock posted in every case.
        if (!requestFailed && !masterOccupied) {
            if (controlStarted) {
                postEvent(new EventMessage(RemoteControlController.actionStopRequest));
            }
            // STOP_REQUEST is sent whenever neither flag is set, even if control never started.
            postEvent(new EventMessage(RemoteDesktopHandler.STOP_REQUEST));
        }
        resetLoadingState();
        // Same nine actions as registerEvents; keep both lists in step.
        unregisterListener(RemoteDesktopHandler.QUIT, RemoteDesktopHandler.KEYBOARD,
                RemoteDesktopHandler.OUT_OF_LIMITATION, RemoteDesktopHandler.TIMEOUT,
                RemoteDesktopHandler.PREPARE_REQUEST, RemoteDesktopHandler.SUCCESS,
                RemoteDesktopHandler.FAIL, RemoteDesktopHandler.ACTION_SERVER_DENY,
                RemoteDesktopHandler.ACTION_SERVER_CLOSE);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE),
                RemoteDesktopHandler.class, RemoteControlController.class);
    }

    @Override
    public void onCancelRequest() {
        // Cancel finishes and then records a cancel event, while confirm below only finishes.
        finish();
        Analytics.trackEvent("client_desktop_mirror_cancel_request");
    }

    @Override
    public void onConfirmRequest() {
        finish();
    }
}

/*
 * Shows a desktop screen stream received over UDP and reports whether it could be shown. On
 * surface creation it binds a UDP port and posts that port to DesktopCastHandler. The
 * ACTION_START_PUSH_FLOW event then supplies host and port, and the stream starts on the surface.
 * ScreenMulticast callbacks, which may arrive on other threads, are posted to CastHandler, so
 * retries, the first-frame handling and the 10-second timeout all run on the thread that created
 * the handler. Every ScreenMulticast call passes hashCode() as the stream id, which ties start,
 * stop and surface changes to this activity instance.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.log.Logger;
import com.renvivex.multicast.IScreenMulticastObserver;
import com.renvivex.multicast.ScreenMulticast;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.DesktopCastHandler;
import com.renvivex.swstclient.connect.UdpPortBinder;
import com.renvivex.swstclient.manager.FunctionManager;
import com.renvivex.swstclient.view.RemoteDesktopConnectingView;

import java.lang.ref.WeakReference;

public class ScreenCastActivity extends BaseFunctionActivity implements
        SurfaceHolder.Callback, EventListener {
    /**
     * Holds the activity weakly, so queued or delayed messages do not keep a destroyed activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class CastHandler extends Handler {
        private final WeakReference<ScreenCastActivity> activityRef;

        public CastHandler(ScreenCastActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            ScreenCastActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_FRAME_RATE:
                    // The fps value travels in obj because arg1 and arg2 already carry the error
                    // and available counts.
                    activity.showFrameRate((Integer) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_RESTART_STREAM:
                    activity.retryStream();
                    break;
                case MSG_FIRST_FRAME:
                    // Posted by postFirstFrame; ends the loading state.
                    activity.onFirstFrameShown();
                    break;
                case MSG_STREAM_TIMEOUT:
                    activity.showConnectFailed();
                default:
                    break;
            }
        }
    }

    /**
     * Turns native stream callbacks into handler messages, so UI work never runs on the callback
     * thread; it also holds the activity only weakly.
     */
    private static class ScreenCastObserver implements IScreenMulticastObserver {
        private static final String TAG = "ScreenMulticastObserver";

        private final WeakReference<ScreenCastActivity> activityRef;

        public ScreenCastObserver(ScreenCastActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFirstFrameRender() {
            Logger.debug(TAG, "onFirstFrameRender");
            ScreenCastActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.postFirstFrame();
        }

        @Override
        public void onErrorOccured(int errorCode, String reason) {
            Logger.debug(TAG, "onErrorOccured： " + errorCode + " ,reason: " + reason);
            ScreenCastActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Every stream error goes through retryStream, which restarts at most MAX_RETRY_COUNT
            // times before showing the failure view.
            activity.postStreamError();
        }

        @Override
        public void onLogCallback(String filename, int line, String funcname, int severity, String content) {
            Logger.verbose(TAG, "filename: " + filename + " ,line: " + line + " ,funcname: " + funcname + " ,severity: " + severity + " ,content: " + content);
        }

        @Override
        public void onFrameRateCallback(int fps, int errorRate, int available) {
            ScreenCastActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.postFrameRate(fps, errorRate, available);
        }
    }

    /**
     * The message codes come out as 1 to 4: timeout, first frame, restart and frame rate.
     */
    private static final int MSG_STREAM_TIMEOUT = 1;

    private static final int MSG_FIRST_FRAME = MSG_STREAM_TIMEOUT + 1;
    private static final int MSG_RESTART_STREAM = MSG_FIRST_FRAME + 1;
    private static final int MSG_UPDATE_FRAME_RATE = MSG_RESTART_STREAM + 1;
    /**
     * Counts automatic restarts after errors; with 2, the third error shows the failure view.
     * Tapping retry does not reset the counter.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * If no first frame arrives within this delay after a start or restart, the failure view is
     * shown.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private String streamUrl;
    private SurfaceView surfaceView;
    private ScreenMulticast screenMulticast;
    private RemoteDesktopConnectingView loadingView;
    /**
     * Stays true until the push stream starts; it decides whether surfaceCreated binds a port or
     * only hands a new surface to the running stream.
     */
    private boolean pendingPush = true;

    private CastHandler handler;

    private View connectFailView;
    private int retryCount;

    private TextView frameDataTextView;
    private UdpPortBinder portBinder;

    /**
     * Marks the function busy before launching the activity, not once it is created.
     */
    public static void start(Context context) {
        FunctionManager.getInstance().setBusy(true);
        Intent starter = new Intent(context, ScreenCastActivity.class);
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the early exit below, because finish() clears this handler's messages and
        // would otherwise meet a null field.
        handler = new CastHandler(this);
        // 处理停止流
        Message msg = FunctionManager.getInstance().takeScreenCastMessage();
        // A pending message with command id 103 closes the activity before any view, stream or
        // port binder is set up.
        if (msg != null && msg.getCommandId() == 103) {
            Logger.debug(TAG, "onCreate finish for stop cast");
            FunctionManager.getInstance().setBusy(false);
            finish();
            return;
        }

        Logger.debug(TAG, "onCreate");
        setContentView(R.layout.activity_screen_cast);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        screenMulticast = new ScreenMulticast();
        screenMulticast.setObserver(new ScreenCastObserver(this));

        loadingView = (RemoteDesktopConnectingView) findViewById(R.id.loading_view);
        loadingView.setCancelVisible(View.GONE);

        frameDataTextView = (TextView) findViewById(R.id.frame_data_text_view);
        if (AppConfig.IS_TESTING) {
            frameDataTextView.setVisibility(View.VISIBLE);
        }
        FunctionManager.getInstance().setBusy(true);
        FunctionManager.getInstance().setScreenCastActivity(this);
        connectFailView = findViewById(R.id.view_connect_fail);
        findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFailView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // A manual retry restarts at once without checking or changing retryCount.
                restartStream();
            }
        });
        portBinder = new UdpPortBinder(new UdpPortBinder.BindListener() {
            @Override
            public void onBound(boolean success, int port) {
                // Only a successful bind with a positive port is announced; the host and port
                // needed to start the stream come back later through onEvent.
                if (success && port > 0) {
                    postEvent(new EventMessage(DesktopCastHandler.ACTION_SEND_UNICAST_ADDR), port);
                } else {
                    Logger.error(TAG, "onConnected: " + success + " ,port: " + port);
                }
            }
        });
        registerListener(this, DesktopCastHandler.ACTION_START_PUSH_FLOW);
    }

    /**
     * Only builds display mode shows the counters, and the text view is only made visible in that
     * mode in onCreate.
     */
    private void showFrameRate(int fps, int errorRate, int available) {
        if (!AppConfig.IS_TESTING) {
            return;
        }
        frameDataTextView.setText("每秒帧率: " + fps + "\n" + "每秒错误帧率: " + errorRate + "\n" + "每秒可用帧率: " + available);
    }

    private void postFrameRate(int fps, int errorRate, int available) {
        android.os.Message msg = handler.obtainMessage(MSG_UPDATE_FRAME_RATE);
        msg.obj = fps;
        msg.arg1 = errorRate;
        msg.arg2 = available;
        handler.sendMessage(msg);
    }

    private void postStreamError() {
        handler.sendEmptyMessage(MSG_RESTART_STREAM);
    }

    /**
     * retryCount is raised after each restart, so with MAX_RETRY_COUNT 2 the counts seen are 0 and
     * 1 before restarting and 2 leads to failure.
     */
    private void retryStream() {
        if (retryCount < MAX_RETRY_COUNT) {
            restartStream();
            ++retryCount;
        } else {
            showConnectFailed();
        }
    }

    private void postFirstFrame() {
        handler.sendEmptyMessage(MSG_FIRST_FRAME);
    }

    /**
     * Cancels the pending timeout so it cannot replace a working stream with the failure view,
     * then reports success to DesktopCastHandler.
     */
    private void onFirstFrameShown() {
        handler.removeMessages(MSG_STREAM_TIMEOUT);
        loadingView.setVisibility(View.GONE);

        postEvent(new EventMessage(DesktopCastHandler.ACTION_RESPONSE_SCREEN_CAST), true);
    }

    @Override
    protected void onInitView() {

    }

    private void showConnectFailed() {
        handler.removeMessages(MSG_STREAM_TIMEOUT);
        // Stops the stream so a late first frame or error cannot act on the failure view.
        screenMulticast.stopStream(hashCode());
        connectFailView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void restartStream() {
        // Stops the stream first so the same id is not started twice, then re-arms the timeout
        // after removing any earlier one.
        screenMulticast.stopStream(hashCode());
        screenMulticast.startStream(streamUrl, surfaceView.getHolder().getSurface(), hashCode(),
                AppConfig.IS_TESTING);
        handler.removeMessages(MSG_STREAM_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_STREAM_TIMEOUT, CONNECT_TIMEOUT_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    protected void hideSystemUi() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Applied on every resume, because leaving and returning can bring the system bars back.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(lp);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onInitData() {

    }

    private String buildUrl(String host, int port) {
        return "udp://" + host + ":" + port;
    }

    @Override
    protected View getTopBarView() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // screenMulticast is null when onCreate ended early, and stopStream checks for that.
        stopStream();
        // A port bound before the push started is still held.
        if (portBinder != null) {
            portBinder.close();
        }
        unregisterListener(DesktopCastHandler.ACTION_START_PUSH_FLOW);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceCreated");
        // The first surface starts the port bind; a later surface, after the old one was
        // destroyed, is given to the stream that is already running.
        if (pendingPush) {
            portBinder.bind();
        } else {
            screenMulticast.resetSurface(surfaceView.getHolder().getSurface(), hashCode());
        }
    }

    /**
     * Clearing pendingPush here makes later surface recreations call resetSurface instead of
     * binding again.
     */
    private void startPushStream() {
        screenMulticast.startStream(streamUrl, surfaceView.getHolder().getSurface(), hashCode(),
                AppConfig.IS_TESTING);
        pendingPush = false;
        handler.sendEmptyMessageDelayed(MSG_STREAM_TIMEOUT, CONNECT_TIMEOUT_MS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(TAG, "surfaceChanged: " + width + " ," + height);
        // Forwards every size change so the decoder output matches the surface.
        screenMulticast.resizeSurface(hashCode(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceDestroyed");
        screenMulticast.destorySurface(hashCode());
    }

    @Override
    public void finish() {
        Logger.debug(TAG, "finish");
        FunctionManager.getInstance().setBusy(false);
        FunctionManager.getInstance().setScreenCastActivity(null);
        // Drops queued timeout, retry and frame messages so none runs after the activity finishes;
        // a negative result is then reported.
        handler.removeCallbacksAndMessages(null);
        postEvent(new EventMessage(DesktopCastHandler.ACTION_RESPONSE_SCREEN_CAST), false);
        super.finish();
    }

    @Override
    public void onEvent(EventMessage event, Object... extras) {
        if (isAction(event, DesktopCastHandler.ACTION_START_PUSH_FLOW)) {
            // extras[0] must be the host String and extras[1] the port Integer, or the casts
            // throw.
            streamUrl = buildUrl((String) extras[0], (Integer) extras[1]);
            Logger.debug(TAG, "mUrl: " + streamUrl);
            if (!TextUtils.isEmpty(streamUrl)) {
                try {
                    // The bound port is released before the stream starts on the address it
                    // announced; a failure to close is only logged and the stream still starts.
                    portBinder.close();
                } catch (Exception e) {
                    Logger.error(TAG, "ACTION_START_PUSH_FLOW", e);
                }
                stopStream();
                startPushStream();
            }
        }
    }

    private void stopStream() {
        // Guards against an activity that finished in onCreate before the multicast object was
        // created.
        if (screenMulticast != null) {
            screenMulticast.stopStream(hashCode());
        }
    }
}

/*
 * Runs a screen that plays one local audio or video item on another device. The file is served by
 * a LocalFileServer that TrackerManager keeps under SERVER_KEY, and all talk with AvController
 * goes through EventBus messages. The static start method registers AvController and hands it the
 * MediaInfo before launching. onCreate binds the views and calls initOperation, which either
 * restores the UI for the item already being served or resets the server, adds the file and asks
 * for transmission. Replies arrive in onEvent, which enables controls, tracks progress and shows
 * errors. Playback state is shared through AvController's static fields sPosition, sDuration and
 * sAvActive, and every closing path here ends in the finish override, which unregisters the
 * events.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.action.ClassRegistry;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.HeartbeatModule;
import com.renvivex.swstclient.callback.Finishable;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.DataStore;
import com.renvivex.swstclient.model.MediaInfo;
import com.renvivex.swstclient.model.VideoItem;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.DateFormatter;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.upload.UploadListener;
import com.renvivex.swstclient.upload.UploadManager;

public class AVActivity extends BaseFunctionActivity implements View.OnClickListener, UploadListener,
        Finishable {
    /**
     * Result set by closeAndReturn when the user leaves while playback continues; stopAndFinish
     * sets RESULT_CANCELED instead.
     */
    public static final int RESULT_SUCCESS = 1;
    /**
     * Key for the file server in TrackerManager: start checks it, onCreate gets or creates the
     * server under it, and release removes it.
     */
    public static final String SERVER_KEY = "AVActivity/server";
    private static final String TAG = "AVActivity";
    private static final String ZERO_TIME = "00:00:00";
    /**
     * These values are written both to AvController.sPosition and to the control button's tag. In
     * sPosition, 0 means playing, 2 paused and 1 the state set by command 109. As a tag, 1 means
     * the play icon is shown and 0 the stop icon.
     */
    private static final int STATE_READY = 1;
    private static final int STATE_IDLE = 0;
    private static final String EXTRA_AV_INFO = "key_av_info";
    private static final int STATE_PAUSED = 2;
    private static final int DEFAULT_STATE = STATE_READY;
    private static final int INVALID_VALUE = -1;

    private TextView titleView;
    private ImageView backView;
    private Dialog waitDialog;
    private ImageView stateIcon;
    private TextView stateText;
    private TextView nameText;
    private TextView exitText;
    private ImageView controlButton;
    private ImageView volumeDownView;
    private ImageView volumeUpView;
    private SeekBar progressBar;
    private TextView currentPositionText;
    private TextView durationText;
    private MediaInfo mediaInfo;
    private LocalFileServer session;
    /**
     * Last playback time accepted by updateProgress, in the same units as the bar's maximum, which
     * is the media duration.
     */
    private int progress;
    /**
     * While true, updateProgress drops incoming playback times so they do not override the
     * position the user chose.
     */
    private boolean seeking;
    /**
     * True once the item is served and transmission has succeeded or was already running. It
     * decides whether back keeps playback going or tears it down, and whether the controls start
     * enabled.
     */
    private boolean ready;
    /**
     * Bar position recorded by onProgressChanged, including programmatic moves;
     * onStopTrackingTouch turns it into a fraction.
     */
    private int seekPosition;
    private UploadManager uploadManager = UploadManager.getInstance();
    /**
     * Forwards bus events to the private onEvent; finish clears it and unregisters the events.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(EventMessage eventMessage, Object... params) {
            AVActivity.this.onEvent(eventMessage, params);
        }
    };

    /**
     * Dispatches by event type. For transmission, play and progress events, params[0] is "success"
     * or "failed", and a failed transmission or seek carries an int error code in params[1].
     * Events matching no branch are ignored.
     */
    private void onEvent(EventMessage eventMessage, Object... params) {
        if (eventMessage.equals(AvController.ACTION_AV_TRANSMISSION)) {
            // The indicator shown by showWaitIfNewRequest is dismissed on both outcomes.
            uploadManager.dismiss(this);
            if ("failed".equals(params[0])) {
                handleErrorCode((int) params[1]);
            } else if ("success".equals(params[0])) {
                // Success makes back keep playback running and re-enables the controls that
                // setTransmittingState disabled.
                ready = true;
                setPlayingState();
                AvController.sAvActive = true;
            }
        } else if (eventMessage.equals(AvController.ACTION_AV_PLAY)) {
            if ("failed".equals(params[0])) {
                // resumePlayback already switched the UI to playing before asking, so a refused
                // play reverts it to paused.
                showPausedUi();
            } else if ("success".equals(params[0])) {
                recordStartTime();
            }
        } else if (eventMessage.equals(AvController.ACTION_RECEIVE)) {
            // params[0] is a Message, and handleCommand acts on its command id.
            handleCommand((Message) params[0]);
        } else if (eventMessage.equals(AvController.ACTION_GET_PLAY_TIME)) {
            updateProgress((int) params[0]);
        } else if (eventMessage.equals(AvController.ACTION_AV_PROGRESS_CHANGE)) {
            if ("success".equals(params[0])) {
                // This clears the flag set in onStopTrackingTouch, so playback-time updates reach
                // the bar again. A failed seek clears it too.
                seeking = false;
            } else {
                seeking = false;
                handleErrorCode((int) params[1]);
            }
        } else if (eventMessage.equals(AvController.ACTION_AV_FAILED)) {
            // params[0] is the text to show; its dialog closes the screen with
            // closeActivity(false).
            showErrorMessage((String) params[0]);
        } else if (eventMessage.equals(AvController.ACTION_AV_FINISH_EXIT)
                || eventMessage.equals(AvController.SERVER_EXIT)) {
            // Passing true closes without posting ACTION_AV_EXIT.
            closeActivity(true);
        } else if (eventMessage.equals(AvController.SERVER_ERROR)) {
            showPlayError();
        } else if (eventMessage.equals(AvController.ACTION_AV_START_VENOM_FINISH)) {
            // When startPlayback took the maxConnections branch, this event is what finally sends
            // the transmission request.
            requestPlay();
        }
    }

    /**
     * Used for command 115: forwards the response together with the file server's port under
     * ACTION_AV_START_VENOM.
     */
    private void sendServerResponse(LcxServerResponse response) {
        postEvent(new EventMessage(AvController.ACTION_AV_START_VENOM), response,
                session.getPort());
    }

    /**
     * Used by both error dialogs; reports running time under the same key that recordStartTime
     * fills.
     */
    private void reportPlayFailure() {
        Analytics.trackEvent("client_media_failure");
        Analytics.reportRunningTime("client_media_running_time");
    }

    /**
     * Stores the elapsed-realtime clock only when the key is empty, so repeated play successes
     * keep the first start time.
     */
    private void recordStartTime() {
        if (DataStore.getInstance().get("client_media_running_time") == null) {
            DataStore.getInstance().put("client_media_running_time",
                    SystemClock.elapsedRealtime());
        }
    }

    /**
     * Besides moving the bar, saves the time in AvController.sDuration, which showPausedState uses
     * to place the bar when the screen is reopened for the same item.
     */
    private void updateProgress(int progress) {
        if (!seeking) {
            this.progress = progress;
            progressBar.setProgress(this.progress);
            AvController.sDuration = this.progress;
        }
    }

    /**
     * Codes other than these three are ignored.
     */
    private void handleErrorCode(int errorCode) {
        if (-100 == errorCode) {
            showPlayError();
        } else if (-101 == errorCode) {
            waitDialog.show();
        } else if (-102 == errorCode) {
            uploadManager.showError(this, false);
        }
    }

    /**
     * Unknown command ids are ignored. Command 109 leaves the UI paused with the bar full and
     * sPosition at 1, the value restorePlaybackState checks on reopening.
     */
    private void handleCommand(Message message) {
        switch (message.getCommandId()) {
            case 109:
                showPausedUi();
                progressBar.setProgress(progressBar.getMax());
                AvController.sPosition = STATE_READY;
                break;

            case 111:
                showPausedUi();
                break;

            case 112:
                showPlayingUi();
                break;

            case 115:
                // The cast needs a message with id 115 to be an LcxServerResponse; any other type
                // throws ClassCastException.
                sendServerResponse((LcxServerResponse) message);
                break;

            default:
                break;
        }
    }

    /**
     * Both error dialogs use getOnBackAction, so dismissing them closes the screen and posts
     * ACTION_AV_EXIT.
     */
    private void showPlayError() {
        reportPlayFailure();
        DialogUtils.showConfirmDialog(this, getString(R.string.media_play_error),
                getString(R.string.settings_confirm), getOnBackAction());
    }

    private void showErrorMessage(String message) {
        reportPlayFailure();
        DialogUtils.showTipDialog(this, message, getOnBackAction());
    }

    /**
     * Does nothing unless a server tracker already exists under SERVER_KEY or
     * ScreenUtils.isScreenLocked returns false. AvController is registered and given the MediaInfo
     * on the bus before the activity is launched.
     */
    public static void start(Activity activity, MediaInfo mediaInfo, int requestCode) {

        if (TrackerManager.getInstance().hasActiveTracker(SERVER_KEY)
                || !ScreenUtils.isScreenLocked(activity)) {

            Analytics.trackFunction("media");
            EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_PUT),
                    AvController.class);
            EventBus.getInstance().post(
                    new EventMessage(AvController.ACTION_SAVE_AVINFO), mediaInfo);

            Intent intent = new Intent(activity, AVActivity.class);
            intent.putExtra(EXTRA_AV_INFO, mediaInfo);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Static teardown that needs no instance: posts exit and close events, then drops the file
     * server tracker so a later onCreate does not find this one.
     */
    public static void release() {
        EventBus.getInstance().post(
                new EventMessage(AvController.ACTION_AV_EXIT));
        EventBus.getInstance().post(
                new EventMessage(ClientActions.ACTION_CLOSE_ACTIVITY));
        TrackerManager.getInstance().removeTracker(SERVER_KEY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Obtained before the null check, so a tracker exists even when the screen finishes at
        // once.
        session = TrackerManager.getInstance().getOrCreateTracker(SERVER_KEY);
        mediaInfo = getIntent().getParcelableExtra(EXTRA_AV_INFO);

        // Without MediaInfo nothing is bound or registered, but finish still runs the override
        // below.
        if (mediaInfo == null) {
            Logger.error(TAG, "onCreate failed: mMediaInfo is null");
            finish();
        } else {
            // Views must be bound before initOperation, which writes to the state text, the button
            // and the bar.
            bindTitleViews();
            bindControlViews();
            // Created before registering, because a transmission or seek failure with code -101
            // shows it.
            waitDialog = DialogUtils.createWaitingDialog(this, this);
            registerListener(eventListener, AvController.ACTION_AV_TRANSMISSION,
                    AvController.ACTION_AV_PLAY, AvController.ACTION_RECEIVE,
                    AvController.ACTION_AV_STOP, AvController.ACTION_GET_PLAY_TIME,
                    AvController.ACTION_AV_PROGRESS_CHANGE, AvController.ACTION_AV_FAILED,
                    AvController.ACTION_AV_FINISH_EXIT, AvController.ACTION_AV_START_VENOM,
                    AvController.ACTION_AV_START_VENOM_FINISH, AvController.SERVER_EXIT,
                    AvController.SERVER_ERROR);
            // The duration is sent truncated to int, matching the bar maximum set in initSeekBar.
            postEvent(new EventMessage(AvController.ACTION_AV_DURATION),
                    (int) mediaInfo.getDuration());
            initOperation();
            uploadManager.setListener(this);
        }
    }

    @NonNull
    protected ImageButton getGrabScreenButton() {
        return (ImageButton) findViewById(R.id.grab_screen_button);
    }

    protected int getTopBarType() {
        return 4;
    }

    private void setResultCode(int resultCode) {
        setResult(resultCode);
    }

    private void bindTitleViews() {
        backView = (ImageView) findViewById(R.id.back_imageView);
        titleView = (TextView) findViewById(R.id.title_textView);
        titleView.setText(getString(mediaInfo.getTitleResId()));
        backView.setOnClickListener(this);
    }

    private void bindControlViews() {
        stateIcon = (ImageView) findViewById(R.id.video_state_imageView);
        stateText = (TextView) findViewById(R.id.video_state_textView);
        nameText = (TextView) findViewById(R.id.video_name_textView);
        exitText = (TextView) findViewById(R.id.media_exit_textView);
        controlButton = (ImageView) findViewById(R.id.video_control_imageView);
        volumeDownView = (ImageView) findViewById(R.id.video_volumeDecrease_imageView);
        volumeUpView = (ImageView) findViewById(R.id.video_volumeIncrease_imageView);

        stateIcon.setImageResource(mediaInfo.getIconResId());

        nameText.setText(mediaInfo.getName());
        // Only the paused text is set here; initOperation sets the other states.
        if (STATE_PAUSED == AvController.sPosition) {
            stateText.setText(getString(R.string.media_pause));
        }
        exitText.setText(getString(R.string.media_stopplay));

        controlButton.setOnClickListener(this);
        volumeDownView.setOnClickListener(this);
        volumeUpView.setOnClickListener(this);
        exitText.setOnClickListener(this);

        initSeekBar();
    }

    /**
     * Used while the file is being set up; every control except exit and back stays disabled until
     * transmission succeeds.
     */
    private void setTransmittingState() {
        stateText.setText(getString(R.string.transmiting));
        progressBar.setEnabled(false);
        controlButton.setEnabled(false);
        volumeDownView.setEnabled(false);
        volumeUpView.setEnabled(false);
    }

    /**
     * The text follows sPosition, so an item reopened while paused still reads as paused.
     */
    private void setPlayingState() {
        if (STATE_PAUSED == AvController.sPosition) {
            stateText.setText(getString(R.string.media_pause));
        } else {
            stateText.setText(getString(R.string.media_playing));
        }
        progressBar.setEnabled(true);
        controlButton.setEnabled(true);
        volumeDownView.setEnabled(true);
        volumeUpView.setEnabled(true);
    }

    /**
     * The bar is enabled here, but initOperation may disable it again through
     * setTransmittingState.
     */
    private void initSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekBar);
        currentPositionText = (TextView) findViewById(R.id.seekBar_currentPosition_textView);
        durationText = (TextView) findViewById(R.id.seekBar_duration_textView);
        progressBar.setOnSeekBarChangeListener(new SeekListener());
        currentPositionText.setText(ZERO_TIME);
        progressBar.setEnabled(true);
        durationText.setText(DateFormatter.formatTime(mediaInfo.getDuration(),
                "time_long_type"));
        progressBar.setMax((int) mediaInfo.getDuration());
        progressBar.setProgress(0);
    }

    /**
     * If the server's first path equals this item's path, the screen is reopening ongoing playback
     * and only the UI is restored. Otherwise the old session is stopped and reset, this file is
     * added, the server is started and transmission is requested, with controls disabled until
     * ACTION_AV_TRANSMISSION succeeds.
     */
    private void initOperation() {
        // Runs before the branch: the indicator appears only when the server holds no file yet.
        showWaitIfNewRequest();
        if (session.getFirstPath() != null
                && session.getFirstPath().equals(mediaInfo.getPath())) {
            restorePlaybackState();
            ready = true;
        } else {
            stopPreviousSession();
            session.addFile(mediaInfo.getPath(), mediaInfo.getName(), mediaInfo.getMediaType());
            prepareStream();
            // Shows the playing UI and sets sPosition to 0 before any reply arrives.
            showPlayingState();
            // Built only for the log: host text from intToIp, then the port, then the path. For
            // example, port 8080 and path "/a.mp4" give "<host>:8080/a.mp4".
            String url = IpUtils.intToIp(ScreenUtils.getIpAddress()) + ":"
                    + session.getPort() + mediaInfo.getPath();
            Logger.debug(TAG, "initOperation media setup url: " + url);
            startPlayback();
            ready = false;
        }
        reportEvent("client_media_video_mirror", "client_media_audio_mirror");
        if (ready) {
            setPlayingState();
        } else {
            setTransmittingState();
        }
    }

    /**
     * At 11 or more maxConnections the request waits for ACTION_AV_REQUEST_LCX_IP to finish, and
     * ACTION_AV_START_VENOM_FINISH then calls requestPlay; otherwise it is sent now.
     */
    private void startPlayback() {
        if (AppConfig.maxConnections >= 11) {
            postEvent(new EventMessage(AvController.ACTION_AV_REQUEST_LCX_IP));
        } else {
            requestPlay();
        }
    }

    /**
     * Sends the port, the path without its first character and the media type, so "/a.mp4" becomes
     * "a.mp4". An empty path makes substring throw.
     */
    private void requestPlay() {
        postEvent(new EventMessage(AvController.ACTION_AV_TRANSMISSION),
                session.getPort(), mediaInfo.getPath().substring(1),
                mediaInfo.getMediaType());
    }

    private void showWaitIfNewRequest() {
        if (session.getFirstPath() == null) {
            uploadManager.show(this, false);
        }
    }

    private void restorePlaybackState() {
        // A finished item (sPosition 1) is shown paused at the end of the bar; showPausedUi
        // marks it paused, and the bar stays at the end.
        if (STATE_READY == AvController.sPosition) {
            AvController.sPosition = STATE_IDLE;
            showPausedUi();
            progressBar.setProgress(progressBar.getMax());
        } else if (STATE_PAUSED == AvController.sPosition) {
            showPausedState();
        } else {
            showPlayingState();
        }
    }

    /**
     * Unlike showPausedUi, leaves sPosition alone and moves the bar to the last time stored in
     * AvController.sDuration.
     */
    private void showPausedState() {
        controlButton.setTag(STATE_READY);
        controlButton.setImageResource(R.drawable.icon_video_play);
        progressBar.setProgress(AvController.sDuration);
        stateText.setText(getString(R.string.media_pause));
    }

    /**
     * Tag 0 makes the next button press pause; sPosition 0 marks playing.
     */
    private void showPlayingState() {
        controlButton.setTag(STATE_IDLE);
        controlButton.setImageResource(R.drawable.icon_video_stop);
        AvController.sPosition = STATE_IDLE;
        stateText.setText(getString(R.string.media_playing));
    }

    /**
     * Only a running server is touched. A stop is posted to AvController only for first types 1
     * and 2, and then the server is reset.
     */
    private void stopPreviousSession() {
        if (session.isRunning()) {
            if (1 == session.getFirstType()
                    || 2 == session.getFirstType()) {
                postEvent(new EventMessage(AvController.ACTION_AV_STOP));
            }
            session.reset();
        }
    }

    private void prepareStream() {
        // A failure to start the server is only logged. Setup continues and the transmission
        // request is still sent.
        session.start();
    }

    /**
     * Cancelling the waiting indicator tears down the session and posts ACTION_AV_EXIT.
     */
    @Override
    public void onCancelRequest() {
        closeActivity(false);
        reportEvent("client_media_video_cancel_request",
                "client_media_audio_cancel_request");
    }

    @Override
    public void onConfirmRequest() {
        closeActivity(true);
    }

    /**
     * The UI changes first; a failed ACTION_AV_PLAY reply reverts it in onEvent.
     */
    private void resumePlayback() {
        showPlayingUi();
        postEvent(new EventMessage(AvController.ACTION_AV_PLAY));
    }

    private void showPlayingUi() {
        AvController.sPosition = STATE_IDLE;
        controlButton.setTag(STATE_IDLE);
        controlButton.setImageResource(R.drawable.icon_video_stop);
        stateText.setText(getString(R.string.media_playing));
    }

    private void pausePlayback() {
        showPausedUi();
        postEvent(new EventMessage(AvController.ACTION_AV_STOP));
    }

    /**
     * Tag 1 makes the next button press resume.
     */
    private void showPausedUi() {
        AvController.sPosition = STATE_PAUSED;
        controlButton.setTag(STATE_READY);
        controlButton.setImageResource(R.drawable.icon_video_play);
        stateText.setText(getString(R.string.media_pause));
    }

    private void volumeDown() {
        // Posts -1 here and 1 in volumeUp as the volume change argument.
        postEvent(new EventMessage(AvController.ACTION_AV_CHANGE_VOLUME), -1);
        reportEvent("client_media_video_voldn",
                "client_media_audio_voldn");
    }

    private void volumeUp() {
        postEvent(new EventMessage(AvController.ACTION_AV_CHANGE_VOLUME), 1);
        reportEvent("client_media_video_volup",
                "client_media_audio_volup");
    }

    /**
     * Leaves the file server and the AvController registration in place, so playback goes on and a
     * later start for the same path takes the restore branch of initOperation.
     */
    private void closeAndReturn() {
        postEvent(new EventMessage(AvController.ACTION_AV_PLAYING));
        setResultCode(RESULT_SUCCESS);
        finish();
    }

    /**
     * Back keeps playback only once ready; before that it tears down the half-started session.
     */
    private void handleBack() {
        if (ready) {
            closeAndReturn();
        } else {
            closeActivity(false);
        }
        reportEvent("client_media_video_back",
                "client_media_audio_back");
    }

    /**
     * Common end of closing: reset the server, set a cancelled result, remove AvController from
     * ClassRegistry, then finish.
     */
    private void stopAndFinish() {
        session.reset();
        setResultCode(RESULT_CANCELED);
        postEvent(new EventMessage(ClassRegistry.ACTION_REMOVE),
                AvController.class);
        finish();
    }

    /**
     * Called from finish; posts false under ACTION_LOCK_HEARTBEAT.
     */
    private void resetLoadingState() {
        uploadManager.reset();
        postEvent(new EventMessage(
                HeartbeatModule.ACTION_LOCK_HEARTBEAT), false);
    }

    /**
     * With false, ACTION_AV_EXIT is posted first. True is passed after exit or finish events from
     * the other side and on confirm.
     */
    protected void closeActivity(boolean isFinish) {
        if (!isFinish) {
            postEvent(new EventMessage(AvController.ACTION_AV_EXIT));
        }
        postEvent(new EventMessage(ClientActions.ACTION_CLOSE_ACTIVITY));
        stopAndFinish();
    }

    /**
     * Finishable entry: tears down without posting any exit or close-activity event.
     */
    @Override
    public void finishScreen() {
        stopAndFinish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imageView:
                handleBack();
                break;

            case R.id.media_exit_textView:
                closeActivity(false);
                reportEvent("client_media_video_stop",
                        "client_media_audio_stop");
                break;

            case R.id.video_control_imageView:
                togglePlayPause();
                break;

            case R.id.video_volumeDecrease_imageView:
                volumeDown();
                break;

            case R.id.video_volumeIncrease_imageView:
                volumeUp();
                break;

            default:
                break;
        }
    }

    private void togglePlayPause() {
        // The tag is always set here, because every branch of initOperation sets it through
        // showPlayingState, showPausedState or showPausedUi. A tag of 1 means paused, so the press
        // resumes.
        if ((int) controlButton.getTag() == STATE_READY) {
            resumePlayback();
            reportEvent("client_media_video_play",
                    "client_media_audio_play");
        } else {
            pausePlayback();
            reportEvent("client_media_video_pause",
                    "client_media_audio_pause");
        }
    }

    /**
     * Any MediaInfo that is not a VideoItem counts as audio.
     */
    private void reportEvent(String videoEvent, String audioEvent) {
        if (mediaInfo instanceof VideoItem) {
            Analytics.trackEvent(videoEvent);
        } else {
            Analytics.trackEvent(audioEvent);
        }
    }

    /**
     * Same action as getOnCloseAction: closes and posts ACTION_AV_EXIT.
     */
    protected Runnable getOnBackAction() {
        return new Runnable() {
            @Override
            public void run() {
                closeActivity(false);
            }
        };
    }

    protected Runnable getOnCloseAction() {
        return new Runnable() {
            @Override
            public void run() {
                closeActivity(false);
            }
        };
    }

    /**
     * Back and both volume keys return true, so the platform does not also handle them; the volume
     * keys change the remote volume instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                result = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeUp();
                result = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDown();
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Order: reset the upload manager and send the heartbeat message, then clear the listener and
     * unregister the events, then run the platform finish.
     */
    @Override
    public void finish() {
        resetLoadingState();
        eventListener = null;
        unregisterListener(AvController.ACTION_AV_TRANSMISSION,
                AvController.ACTION_AV_PLAY, AvController.ACTION_RECEIVE,
                AvController.ACTION_AV_STOP, AvController.ACTION_GET_PLAY_TIME,
                AvController.ACTION_AV_PROGRESS_CHANGE,
                AvController.ACTION_AV_FAILED,
                AvController.ACTION_AV_FINISH_EXIT,
                AvController.ACTION_AV_START_VENOM,
                AvController.ACTION_AV_START_VENOM_FINISH, AvController.SERVER_EXIT,
                AvController.SERVER_ERROR);
        super.finish();
    }

    @Override
    protected boolean usesTopBar() {
        return false;
    }

    protected void onTopBarReady() {
        // ignore
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }

    @Override
    protected void onDestroy() {
        // Drops only this reference; the TrackerManager entry is left for release to remove.
        session = null;
        super.onDestroy();
    }

    /**
     * The bar's time label follows the thumb, and the seek is sent only when the drag ends.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also fires for programmatic setProgress calls, so updates from updateProgress and
            // restores move the time label and seekPosition too.
            currentPositionText.setText(DateFormatter.formatTime(progress,
                    "time_long_type"));
            seekPosition = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Multiplying by 1.0 makes the division floating point, so position 30000 of duration
            // 120000 sends 0.25 rather than 0.
            postEvent(
                    new EventMessage(AvController.ACTION_AV_PROGRESS_CHANGE),
                    seekPosition * 1.0 / mediaInfo.getDuration());
            // Set after posting. It stays set until ACTION_AV_PROGRESS_CHANGE answers and clears
            // it.
            seeking = true;
            reportEvent("client_media_video_progressbar",
                    "client_media_audio_progressbar");
        }
    }

}

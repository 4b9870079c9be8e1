/*
 * Runs one screen-share session on top of ScreenShareBase. ACTION_START sends the start request,
 * and the server's reply (command 102) reaches handleResponse. A success code of 1 marks the
 * session as sharing and connects VideoClient to the video port given in the reply. Orientation
 * changes requested before that are held in mPendingOrientation and sent once sharing begins.
 * Failure codes reset the session and publish a failure action, while resolution and exit events
 * come through the base class.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.VideoClient;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.ScreenUtils;

public class ScreenShareController extends ScreenShareBase {

    private static final String PREFIX = ScreenShareController.class.getName() + ".";

    public static final String ACTION_START = PREFIX + "action_start";

    public static final String ACTION_EXIT = PREFIX + "action_exit";

    public static final String ACTION_RECEIVE = PREFIX + "action_receive";

    public static final String ACTION_CHANGE_DIRECTION = PREFIX + "action_change_direction";

    public static final String ACTION_CONNECT_SUCCESS = PREFIX + "action_connect_success";

    public static final String ACTION_CONNECT_FAILED = PREFIX + "action_connect_failed";

    public static final String ACTION_RESPONSE_FAILURE = PREFIX + "action_response_failure";

    public static final String ACTION_RESPONSE_OUT_OF_RANGE = PREFIX + "action_response_out_of_range";

    public static final String ACTION_CHANGE_RESOLUTION = PREFIX + "action_change_resolution";

    public static final String ACTION_SERVER_EXIT = PREFIX + "action_server_exit";

    /**
     * Holds the same string as ACTION_SERVER_EXIT.
     */
    public static final String ACTION_SERVER_EXIT_NOTIFY = PREFIX + "action_server_exit";

    public static final String ACTION_SERVER_DENY = PREFIX + "action_server_deny";

    /**
     * True only from a success reply until ACTION_EXIT or a -100 to -102 reply; it decides whether
     * direction changes are sent or stored.
     */
    private boolean mSharing;

    /**
     * -1 means no orientation is waiting; otherwise it holds the last orientation requested while
     * not sharing.
     */
    private int mPendingOrientation = -1;

    public ScreenShareController(EventBus bus) {
        // The list includes actions this class only publishes (response failure, out of range,
        // change resolution, server deny), which onEvent has no branch for.
        super(bus, ACTION_START, ACTION_EXIT, ACTION_RECEIVE, ACTION_CHANGE_DIRECTION, ACTION_CONNECT_SUCCESS,
                ACTION_RESPONSE_FAILURE, ACTION_RESPONSE_OUT_OF_RANGE, ACTION_CHANGE_RESOLUTION, ACTION_SERVER_EXIT,
                ACTION_SERVER_EXIT_NOTIFY, ACTION_SERVER_DENY, ACTION_CONNECT_FAILED);
    }

    @Override
    public void onEvent(EventMessage event, Object... args) {

        if (event == null || event.getAction() == null) {
            return;
        }
        if (event.equals(ACTION_START)) {

            startScreenShare();
        } else if (event.equals(ACTION_EXIT)) {

            // Sends the stop command and clears the flag, but keeps any pending orientation.
            stopScreenShare();
            mSharing = false;
        } else if (event.equals(ACTION_RECEIVE)) {

            handleMessage(args);
        } else if (event.equals(ACTION_CHANGE_DIRECTION)) {

            applyDirection(args);
        } else if (event.equals(ACTION_CONNECT_SUCCESS)) {
            // Connection outcomes are republished unchanged.
            publish(event);
        } else if (event.equals(ACTION_CONNECT_FAILED)) {
            publish(event);
        } else if (event.equals(ACTION_SERVER_EXIT_NOTIFY)) {

            publish(event);
        }
    }

    private void applyDirection(Object... args) {
        if (!mSharing) {
            // Only the latest request is kept; an earlier pending one is overwritten.
            this.mPendingOrientation = (int) args[0];
        } else {
            ScreenShareWindowDirection message = new ScreenShareWindowDirection();
            message.setOrientation((int) args[0]);
            // Screen size is read when the message is built, not when the orientation was first
            // requested.
            message.setScreenWidth(ScreenUtils.getScreenWidth());
            message.setScreenHeight(ScreenUtils.getScreenHeight());

            CommandSender.sendCommandWithSequence(getCommandType(), (byte) 4, message);
        }
    }

    @Override
    protected void handleResponse(Message message) {
        // The message must be a ScreenShareResponse or the cast throws.
        ScreenShareResponse sr = (ScreenShareResponse) message;
        switch (sr.getResultType()) {
            // Each of -100 to -102 tears down the session before telling listeners; -100 also
            // attaches the localized camera_play_error text.
            case -102:
                resetSharing();
                publish(new EventMessage(ACTION_SERVER_DENY));
                break;

            case -101:
                resetSharing();
                publish(new EventMessage(ACTION_RESPONSE_OUT_OF_RANGE));
                break;

            case -100:
                resetSharing();
                publish(new EventMessage(ACTION_RESPONSE_FAILURE), MyApplication.getInstance().getString(R.string.camera_play_error));
                break;

            case 1:
                // Set before applyDirection so the pending orientation is sent rather than stored
                // again. The pending value is not cleared afterwards, so each later success
                // resends it until resetSharing runs.
                mSharing = true;
                VideoClient.getInstance().connect(sr.getVideoPort(), 7);
                if (mPendingOrientation != -1) {
                    applyDirection(mPendingOrientation);
                }
                break;
            // Other codes publish a failure but leave mSharing and the video connection as they
            // were.
            default:
                String failed = sr.getFailReason();
                if (TextUtils.isEmpty(failed)) {
                    publish(new EventMessage(ACTION_RESPONSE_FAILURE), MyApplication.getInstance().getString(R.string
                            .unknown_failure));
                } else {
                    publish(new EventMessage(ACTION_RESPONSE_FAILURE), failed);
                }
                break;
        }
    }

    /**
     * Returns to idle: not sharing, video disconnected and no pending orientation.
     */
    private void resetSharing() {
        mSharing = false;
        VideoClient.getInstance().disconnect();
        mPendingOrientation = -1;
    }

    @Override
    protected String getExitAction() {
        return ACTION_SERVER_EXIT;
    }

    @Override
    protected String getCloseAction() {
        return null;
    }

    @Override
    protected String getResolutionAction() {
        return ACTION_CHANGE_RESOLUTION;
    }

    @Override
    protected byte getCommandType() {
        // Command type for every screen-share message this class and its base send through
        // CommandSender.
        return 7;
    }

    @Override
    public void destroy() {

        // Base teardown runs first, then the shared VideoClient is destroyed.
        super.destroy();
        VideoClient.getInstance().destroy();
    }
}

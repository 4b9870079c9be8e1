/*
 * Connects playback screens to the remote media server over the event bus. UI actions become
 * protocol messages sent through CommandClient, and server replies arriving as ACTION_RECEIVE
 * become published events. Each outgoing request is stored in mPendingRequests under its sequence
 * number, and a reply with the same sequence is matched to that request, handled once and removed.
 * Some command IDs arrive without a request and are routed by ID instead; most of them are
 * filtered by the video ID saved when a transmission starts. The class also drives a Venom client
 * that is created on first use, started from an LCX server response, and stopped on URL change or
 * released on destroy.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.AudioItem;
import com.renvivex.swstclient.model.VideoItem;
import com.renvivex.swstclient.transport.IpUtils;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.venom.IVenomClientObserver;
import com.renvivex.venom.Venom;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvController extends BaseHandler {
    /**
     * Cleared by closeAvActivity and destroy; nothing in this class sets it to true.
     */
    public static boolean sAvActive;

    private static final int FLAG_ENABLED = 1;
    private static final int FLAG_DISABLED = 0;

    /**
     * Published as the first argument when a transmission, play or progress request succeeds.
     * FAILED_RESULT takes its place on failure and is followed by the result code.
     */
    public static final String SUCCESS_RESULT = "success";
    public static final String FAILED_RESULT = "failed";

    /**
     * Both are reset to 0 in destroy.
     */
    public static int sPosition = 0;
    public static int sDuration = 0;
    private static final String TAG = AvController.class.getName();

    /**
     * Every action string starts with the fully qualified class name plus a dot, so it cannot
     * collide with actions built from another class name.
     */
    private static final String PREFIX = AvController.class.getName() + ".";

    public static final String ACTION_AV_DURATION = PREFIX + "action_av_duration";

    /**
     * 播放的时候获取视频信息，发送通知告知传送文件
     */
    public static final String ACTION_AV_TRANSMISSION = PREFIX + "action_av_transmission";

    /**
     * 播放过程中相应信息
     */
    public static final String ACTION_RECEIVE = PREFIX + "action_receive";

    /**
     * 进度变化
     */
    public static final String ACTION_AV_PROGRESS_CHANGE = PREFIX + "action_av_progress_change";

    /**
     * 音量变化
     */
    public static final String ACTION_AV_CHANGE_VOLUME = PREFIX + "action_av_change_volume";

    public static final String ACTION_AV_PLAY = PREFIX + "action_av_play";

    public static final String ACTION_AV_STOP = PREFIX + "action_av_stop";

    public static final String ACTION_AV_EXIT = PREFIX + "action_av_exit";
    /**
     * 切换URL地址
     */
    public static final String ACTION_AV_CHANGE_URL = PREFIX + "action_av_change_url";

    public static final String ACTION_AV_PLAYING = PREFIX + "action_av_playing";

    /**
     * 存储视频或音频的信息
     */
    public static final String ACTION_SAVE_AVINFO = PREFIX + "action_save_avinfo";

    public static final String ACTION_GET_VIDEOINFO = PREFIX + "action_get_videoinfo";

    public static final String ACTION_GET_AUDIOINFO = PREFIX + "action_get_audioinfo";

    /**
     * 获取当前播放时间
     */
    public static final String ACTION_GET_PLAY_TIME = PREFIX + "action_get_play_time";

    public static final String SERVER_EXIT = PREFIX + "server_exit";

    public static final String SERVER_ERROR = PREFIX + "server_error";

    public static final String ACTION_AV_FAILED = PREFIX + "action_av_failed";

    public static final String ACTION_AV_FINISH_EXIT = PREFIX + "action_av_finish_exit";

    public static final String ACTION_AV_REQUEST_LCX_IP = PREFIX + "action_av_request_lcx_ip";

    public static final String ACTION_AV_START_VENOM = PREFIX + "action_av_start_venom";

    public static final String ACTION_AV_START_VENOM_FINISH = PREFIX + "action_av_start_venom_finish";

    private VideoItem mVideoInfo;
    private AudioItem mAudioInfo;

    /**
     * The URI sent with the last ACTION_AV_TRANSMISSION. Replies that carry a video ID are acted
     * on only when they match it, and it is null until the first transmission.
     */
    private String mVideoId;

    private Venom mVenom;

    /**
     * Handle returned by Venom.createClient; it is passed back on every later Venom call.
     */
    private ByteBuffer mVenomClient;

    /**
     * 命令的sequence与EventMessage的映射，等请求被回复后使用sequence进行匹配
     * 真正的发送在{@link CommandClient#send(Message)}
     */
    private ConcurrentHashMap<Integer, EventMessage> mPendingRequests = new ConcurrentHashMap<>();

    public AvController(EventBus bus) {

        // dispatchAction has no branch for ACTION_GET_PLAY_TIME or ACTION_AV_FAILED, which this
        // class only publishes. SERVER_EXIT, SERVER_ERROR and ACTION_AV_START_VENOM_FINISH are
        // also only published and are left out of this list.
        super(bus, ACTION_AV_DURATION, ACTION_AV_TRANSMISSION, ACTION_RECEIVE, ACTION_AV_PROGRESS_CHANGE,
                ACTION_AV_CHANGE_VOLUME, ACTION_AV_PLAY, ACTION_AV_STOP, ACTION_AV_EXIT, ACTION_AV_CHANGE_URL,
                ACTION_AV_PLAYING, ACTION_SAVE_AVINFO, ACTION_GET_VIDEOINFO, ACTION_GET_AUDIOINFO,
                ACTION_GET_PLAY_TIME, ACTION_AV_FAILED, ACTION_AV_FINISH_EXIT, ACTION_AV_REQUEST_LCX_IP,
                ACTION_AV_START_VENOM);

    }

    @Override
    public void onEvent(EventMessage event, Object... args) {

        if (event == null || event.getAction() == null) {
            return;
        }
        dispatchAction(event, args);
    }

    /**
     * Expected args by action: TRANSMISSION takes (port int, URI String, type int),
     * PROGRESS_CHANGE a double, CHANGE_VOLUME an int, SAVE_AVINFO a VideoItem or AudioItem, and
     * START_VENOM an LcxServerResponse and an int type. Other types make the casts throw
     * ClassCastException.
     */
    private void dispatchAction(EventMessage event, Object... args) {
        if (event.equals(ACTION_AV_DURATION)) {

            publish(event, args);
        } else if (event.equals(ACTION_AV_TRANSMISSION)) {

            // Saved before the request goes out, so play-time and status messages for this URI
            // already pass isCurrentVideo.
            mVideoId = (String) args[1];
            requestTransformation(event, args);
        } else if (event.equals(ACTION_RECEIVE)) {

            handleMessage(event, args);
        } else if (event.equals(ACTION_AV_PROGRESS_CHANGE)) {

            sendProgress(event, args);
        } else if (event.equals(ACTION_AV_CHANGE_VOLUME)) {

            sendVolumeChange(event, args);
        } else if (event.equals(ACTION_AV_PLAY)) {

            sendPlay(event);
        } else if (event.equals(ACTION_AV_STOP)) {

            sendStop(event);
        } else if (event.equals(ACTION_AV_EXIT)) {

            // The local server is closed, the exit command is sent and pending requests are
            // dropped before listeners hear of the exit.
            exitAv(event);
            publish(event);
        } else if (event.equals(ACTION_AV_CHANGE_URL)) {

            changeUrl(event);
        } else if (event.equals(ACTION_SAVE_AVINFO)) {

            setMediaInfo(args[0]);
        } else if (event.equals(ACTION_GET_VIDEOINFO)) {

            publish(event, mVideoInfo);
        } else if (event.equals(ACTION_GET_AUDIOINFO)) {

            publish(event, mAudioInfo);
        } else if (event.equals(ACTION_AV_PLAYING)) {

            publish(event);
        } else if (event.equals(ACTION_AV_FINISH_EXIT)) {
            // Reached from the UI, and also from dispatchMessage when a finish message (command
            // 109) below version 2 is posted on the shared bus.
            exitAv(event);
            publish(event);
        } else if (matches(event, ACTION_AV_REQUEST_LCX_IP)) {
            requestLcxIp(event);
        } else if (matches(event, ACTION_AV_START_VENOM)) {
            startVenom((LcxServerResponse) args[0], (int) args[1]);
        }
    }

    /**
     * If the reply reaches sequence matching, handleResult ignores this action, so the pending
     * entry is only removed.
     */
    private void requestLcxIp(EventMessage event) {
        sendCommand(event, (byte) 15);
    }

    /**
     * Keeps the latest item of each kind; null or any other type is ignored. GET_VIDEOINFO and
     * GET_AUDIOINFO publish these fields, which may still be null.
     */
    private void setMediaInfo(Object info) {
        if (info != null) {
            if (info instanceof VideoItem) {
                mVideoInfo = (VideoItem) info;
            } else if (info instanceof AudioItem) {
                mAudioInfo = (AudioItem) info;
            }
        }
    }

    private void requestTransformation(EventMessage event, Object... args) {
        // Takes the text after the last slash, e.g. "/sdcard/a/b.mp4" gives "b.mp4". With no
        // slash, lastIndexOf returns -1, so the whole string is used.
        String name = ((String) args[1]).substring(((String) args[1]).lastIndexOf('/') + 1);

        Logger.debug(TAG, "transmission: " + name + ", url: " + args[1] + ":" + args[0]);

        // Any type other than 1 is sent as 0, e.g. 2 becomes 0.
        int type = (int) args[2] == 1 ? 1 : 0;

        MediaTransformRequest request = new MediaTransformRequest();
        request.setPort((int) args[0]);
        request.setUri((String) args[1]);
        request.setName(name);
        request.setType(type);

        sendMessage(event, (byte) 1, request);
    }

    private void handleMessage(EventMessage event, Object... args) {

        Message message = (Message) args[0];

        // Command IDs listed in dispatchMessage are consumed there and never reach sequence
        // matching.
        if (dispatchMessage(event, message)) {
            return;
        }

        //不在上面的特殊处理列表中走下面的正常逻辑
        int sequence = message.getSequence();

        Iterator<Map.Entry<Integer, EventMessage>> it = mPendingRequests.entrySet().iterator();
        // An empty map means no request is waiting, e.g. after exitAv or changeUrl cleared it.
        if (!it.hasNext()) {
            Logger.debug(TAG, "can't find message :" + message.toString());
        }

        while (it.hasNext()) {
            Map.Entry<Integer, EventMessage> entry = it.next();
            if (entry.getKey() == sequence) {
                EventMessage value = entry.getValue();
                handleResult(value, message);
                // Removed through the iterator, so a repeated reply with the same sequence finds
                // nothing and is only logged.
                it.remove();
                return;
            }
            // Logs once the last entry has been checked without a match.
            if (!it.hasNext()) {
                Logger.debug(TAG, "can't find message :" + message.toString());
            }
        }
    }

    /**
     *
     * 对特殊命令ID消息进行处理
     * 如播放时间更新，如果是当前播放视频则转发播放时间
     * 播放结束，根据版本号区分处理
     * 等，未在下面的特殊处理列表中的认为是通用的消息处理走正常的分支
     */
    private boolean dispatchMessage(EventMessage event, Message message) {
        // Returns true for every ID listed, even when the video check fails, so those messages are
        // dropped rather than matched by sequence. ID 102 must be a MediaPlayTime, 109 to 112 a
        // MediaIdentify and 113 a CloseBaseResponse, or the casts throw.
        switch (message.getCommandId()) {
            case 102:
                handlePlayTime(message);
                return true;

            case 110:
                if (isCurrentVideo(message)) {
                    publish(new EventMessage(SERVER_ERROR));
                }
                return true;

            case 109:
                if (isCurrentVideo(message)) {
                    // Below version 2 a finish message ends playback here through
                    // ACTION_AV_FINISH_EXIT; from version 2 on, the raw message goes to listeners
                    // instead.
                    if (message.getVersion() < 0x02) {
                        EventBus.getInstance().post(new EventMessage(ACTION_AV_FINISH_EXIT));
                    } else {
                        publish(event, message);
                    }
                }
                return true;

            case 111:
                if (isCurrentVideo(message)) {
                    publish(event, message);
                }
                return true;

            case 112:
                if (isCurrentVideo(message)) {
                    publish(event, message);
                }
                return true;

            case 113:
                // Stops the local file server, tells listeners the server exited along with its
                // close type, then asks ClassRegistry to unregister this class from the shared
                // bus.
                closeAvActivity();
                publish(new EventMessage(SERVER_EXIT), ((CloseBaseResponse) message).getType());
                EventBus.getInstance().post(new EventMessage(ClassRegistry.ACTION_REMOVE), AvController.class);
                return true;
            case 115:
                // Forwarded without any video check.
                publish(event, message);
                return true;
        }
        return false;
    }

    private void startVenom(LcxServerResponse response, int type) {
        Logger.debug(TAG, "startVenom: " + response.toString());
        // Must run first so that mVenom and mVenomClient exist before startClient.
        initVenom();
        // The local address comes from ScreenUtils as an int and is turned into a string by
        // IpUtils.
        String ip = IpUtils.intToIp(ScreenUtils.getIpAddress());
        mVenom.startClient(mVenomClient, response.getLcxServerIp(), response.getLcxServerPort(), ip, type, 5000);
    }

    private void initVenom() {
        Logger.debug(TAG, "initVenom");
        // Created once; later calls reuse the same client and observer, including after stopVenom.
        if (mVenom == null) {
            mVenom = new Venom();
            mVenomClient = mVenom.createClient();
            mVenom.setClientObserver(mVenomClient, new IVenomClientObserver() {
                @Override
                public void onConnectStateCallback(boolean connected) {
                    Logger.debug(TAG, "onConnectStateCallback: " + connected);
                    // Only a successful connect is published; a disconnect is only logged.
                    if (connected) {
                        publish(new EventMessage(ACTION_AV_START_VENOM_FINISH));
                    }
                }
            });
        }
    }

    private void closeAvActivity() {
        // Looks up the server registered under this tracker key; destroy removes the same key.
        LocalFileServer localFileServer = TrackerManager.getInstance().findTracker("AVActivity/server");
        if (localFileServer != null && localFileServer.isRunning()) {
            // The reset happens only when the running server's first type is 1 or 2; otherwise the
            // server and sAvActive are left as they are.
            if (1 == localFileServer.getFirstType()
                    || 2 == localFileServer.getFirstType()) {
                localFileServer.reset();
                sAvActive = false;
            }
        }
    }

    private void handlePlayTime(Message message) {

        MediaPlayTime time = (MediaPlayTime) message;

        // Play times for any other video are ignored, and all of them before the first
        // transmission.
        if (mVideoId != null && mVideoId.equals(time.getVideoId())) {
            publish(new EventMessage(ACTION_GET_PLAY_TIME), time.getPlayTime());
        }
    }

    private boolean isCurrentVideo(Message message) {

        MediaIdentify identify = (MediaIdentify) message;

        return mVideoId != null && mVideoId.equals(identify.getVideoId());

    }

    /**
     * Only the five listed request actions lead to any event; replies to EXIT, CHANGE_URL,
     * FINISH_EXIT or REQUEST_LCX_IP are consumed without one. The message must be a BaseResponse.
     */
    private void handleResult(EventMessage event, Message message) {

        if (event.equals(ACTION_AV_TRANSMISSION) || event.equals(ACTION_AV_PLAY) || event.equals(ACTION_AV_STOP) ||
                event.equals(ACTION_AV_PROGRESS_CHANGE) || event.equals(ACTION_AV_CHANGE_VOLUME)) {

            BaseResponse response = (BaseResponse) message;

            switch (response.getResultType()) {

                // Any code other than 1, -100, -101 or -102 becomes a generic ACTION_AV_FAILED
                // that carries the server's reason, or the localized unknown_failure text when the
                // reason is null or empty.
                default:
                    if (TextUtils.isEmpty(response.getFailReason())) {
                        publish(new EventMessage(ACTION_AV_FAILED), MyApplication.getInstance().getString(R.string.unknown_failure));
                    } else {
                        publish(new EventMessage(ACTION_AV_FAILED), response.getFailReason());
                    }
                    break;

                case -101:
                case -102:
                case -100:
                    // These three codes are reported under the original action with the code
                    // attached, e.g. a rejected play publishes ACTION_AV_PLAY with ("failed",
                    // -102).
                    notifyFailure(event, response.getResultType());
                    break;

                case 1:
                    notifySuccess(event);
                    break;
            }
        }
    }

    /**
     * STOP and CHANGE_VOLUME pass handleResult's filter but get no event here; notifyFailure
     * treats them the same way.
     */
    private void notifySuccess(EventMessage event) {
        if (event.equals(ACTION_AV_TRANSMISSION)) {

            // A successful transmission starts playback at once. The play request is stored under
            // its own sequence before listeners hear about the transmission, and its reply later
            // publishes ACTION_AV_PLAY.
            sendPlay(new EventMessage(ACTION_AV_PLAY));
            publish(event, SUCCESS_RESULT);

        } else if (event.equals(ACTION_AV_PLAY)) {

            publish(event, SUCCESS_RESULT);

        } else if (event.equals(ACTION_AV_PROGRESS_CHANGE)) {

            publish(event, SUCCESS_RESULT);
        }
    }

    private void notifyFailure(EventMessage event, int reason) {

        if (event.equals(ACTION_AV_TRANSMISSION)) {

            publish(event, FAILED_RESULT, reason);

        } else if (event.equals(ACTION_AV_PLAY)) {

            publish(event, FAILED_RESULT, reason);

        } else if (event.equals(ACTION_AV_PROGRESS_CHANGE)) {

            publish(event, FAILED_RESULT, reason);
        }
    }

    private void sendProgress(EventMessage event, Object... args) {

        MediaProgress progress = new MediaProgress();
        // Unboxed from a Double, so an Integer argument throws ClassCastException.
        progress.setProgress((double) args[0]);

        sendMessage(event, (byte) 3, progress);
    }

    private void sendVolumeChange(EventMessage event, Object... args) {

        MediaVolumn volumn = new MediaVolumn();
        volumn.setIncrement((int) args[0]);

        sendMessage(event, (byte) 4, volumn);
    }

    private void sendPlay(EventMessage event) {

        sendCommand(event, (byte) 7);
    }

    private void sendStop(EventMessage event) {

        sendCommand(event, (byte) 6);
    }

    /**
     * clearPending runs after sendCommand, so it also drops the entry just stored for this exit.
     * Replies to the exit and to any earlier request then only produce the not-found log.
     */
    private void exitAv(EventMessage event) {
        closeAvActivity();
        sendCommand(event, (byte) 8);
        clearPending();
    }

    private void changeUrl(EventMessage event) {
        Logger.debug(TAG, "changeUrl");
        // Stops but does not release the Venom client, so a later startVenom reuses it. The
        // clearPending below also drops the change request's own entry.
        stopVenom();
        sendCommand(event, (byte) 14);
        clearPending();
    }

    private void stopVenom() {
        Logger.debug(TAG, "stopVenom");
        if (mVenom != null) {
            mVenom.stopClient(mVenomClient);
        }
    }

    /**
     * The observer is detached first so that no state callback can publish while the client is
     * stopped and released.
     */
    private void releaseVenom() {
        Logger.debug(TAG, "releaseVenom");
        if (mVenom != null) {
            mVenom.setClientObserver(mVenomClient, null);
            mVenom.stopClient(mVenomClient);
            mVenom.releaseClient(mVenomClient);
        }
    }

    private void clearPending() {
        // The null check is needed because destroy sets the map to null.
        if (mPendingRequests != null) {
            mPendingRequests.clear();
        }
    }

    private void sendCommand(EventMessage event, byte commandId) {
        sendMessage(event, commandId, new Message());
    }

    /**
     * 发送消息命令，将当前请求中action也存起来
     */
    private void sendMessage(EventMessage event, byte commandId, Message message) {

        // Every message from this class carries version 0xC and command type 8; only the command
        // ID and the body differ.
        message.setVersion((byte) 0xC);

        int sequence = CommandClient.getInstance().nextSequence();
        // The entry is stored before sending, so it already exists by the time the reply is
        // matched.
        mPendingRequests.put(sequence, event);

        message.setSequence(sequence);
        message.setCommandType((byte) 8);
        message.setCommandId(commandId);

        CommandClient.getInstance().send(message);
    }

    @Override
    public void destroy() {

        if (mPendingRequests != null) {
            mPendingRequests.clear();
        }

        releaseVenom();
        // After this, clearPending does nothing.
        mPendingRequests = null;

        ScreenUtils.release();
        TrackerManager.getInstance().removeTracker("AVActivity/server");
        sAvActive = false;
        sPosition = 0;
        sDuration = 0;
    }
}

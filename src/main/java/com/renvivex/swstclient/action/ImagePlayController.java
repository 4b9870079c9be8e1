/*
 * Translates image-show UI events into protocol group 9 commands and turns server replies into
 * result events on the bus. A play event stores its uri in currentImageId and sends a show request
 * that carries the file's MD5. The same play event is then notified again with the sequence number
 * the sender returned. Scale requests are tagged with currentImageId, and incoming scale changes
 * are passed on only when they match it. Messages that arrive through actionReceive are routed by
 * command id to handlers, which pick the outgoing event from the result type.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.Md5Utils;

import java.io.File;

public class ImagePlayController extends BaseController {

    /**
     * Gives every action a class-qualified name, e.g.
     * com.renvivex.swstclient.action.ImagePlayController.action_play, so actions of different
     * controllers cannot collide.
     */
    private static final String prefix = ImagePlayController.class.getName() + '.';
    /**
     * 播放图片
     */
    public static final String actionPlay = prefix + "action_play";
    /**
     * 缩放图片
     */
    public static final String actionScale = prefix + "action_scale";
    /**
     * 请求退出图片播放
     */
    public static final String actionExit = prefix + "action_exit";
    /**
     * 监听网络回调
     */
    public static final String actionReceive = prefix + "action_receive";
    /**
     * 播放操作失败
     */
    public static final String actionResponseFailure = prefix + "action_response_failure";
    /**
     * 播放，超出最大展示次数
     */
    public static final String actionResponseOutOfRange = prefix + "action_response_out_of_range";
    /**
     * 服务端退出
     */
    public static final String actionServerExit = prefix + "action_server_exit";
    /**
     * 图片上传成功
     */
    public static final String actionGetUploadSuccess = prefix + "action_get_upload_success";
    /**
     * 图片上传失败
     */
    public static final String actionGetUploadFail = prefix + "action_get_upload_fail";
    /**
     * 服务端缩放信息改变
     */
    public static final String actionGetServerScale = prefix + "action_get_server_scale";
    /**
     * 服务被占用
     */
    public static final String actionServerDeny = prefix + "action_server_deny";
    /**
     * 播放操作成功
     */
    public static final String actionResponseSuccess = prefix + "action_response_success";
    /**
     * 从LCX服务器获取上传的IP地址和端口号
     */
    public static final String actionRequestLcxIp = prefix + "action_request_lcx_ip";
    /**
     * 从LCX服务器获取上传的IP地址和端口号后的回调
     */
    public static final String actionResponseLcxIp = prefix + "action_response_lcx_ip";

    public static final int statusNone = 0;

    /**
     * Holds the uri from the last actionPlay, which is also the uri sent to the server. It is null
     * until the first play, and sendExit does not clear it.
     */
    private String currentImageId;


    public ImagePlayController(EventBus bus) {
        // Hands the bus and the action names to the base class; actionResponseLcxIp is not in this
        // list and is only emitted by this controller.
        super(bus,
                actionPlay,
                actionScale,
                actionExit,
                actionReceive,
                actionResponseFailure,
                actionResponseOutOfRange,
                actionServerExit,
                actionGetUploadSuccess,
                actionGetUploadFail,
                actionGetServerScale,
                actionServerDeny,
                actionResponseSuccess,
                actionRequestLcxIp
        );
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        // An event without an action string is dropped silently.
        if (event != null && event.getAction() != null) {
            dispatchAction(event, args);
        }
    }

    private void dispatchAction(EventMessage event, Object... args) {
        if (event.equals(actionPlay)) {
            // Play arguments are laid out as port int, uri String, animation int, max zoom double.
            // The uri is stored before sending so that scale messages can be matched against it.
            currentImageId = (String) args[1];
            // The play event goes out again with the sequence number as its single argument, which
            // lets a listener pair it with a later actionResponseFailure that carries the same
            // sequence.
            notifyAction(event, sendImageShowRequest(args));
        } else if (event.equals(actionScale)) {
            sendImageScale(args);
        } else if (event.equals(actionExit)) {
            sendExit();
        } else if (event.equals(actionReceive)) {
            // args[0] must be a Message, otherwise the cast throws.
            handleMessage((Message) args[0]);
        } else if (isAction(event, actionRequestLcxIp)) {
            sendLcxIpRequest();
        }
    }

    private void sendLcxIpRequest() {
        // Sent with no payload and no sequence; a message with command id 106 is forwarded as
        // actionResponseLcxIp.
        CommandSender.sendCommand((byte) 9, (byte) 6);
    }

    private void handleMessage(Message message) {
        // Id 101 is the play result, 102 a server close, 103 an upload result, 104 a scale change
        // and 106 the LCX address; any other id is ignored. Each cast assumes the message class
        // matches its id.
        switch (message.getCommandId()) {
            case 101:
                onPlayResponse(message);
                break;
            case 102:
                // The close type is the only argument.
                notifyAction(new EventMessage(actionServerExit),
                        ((CloseBaseResponse) message).getType());
                break;
            case 103:
                onImageLoadResponse(message);
                break;
            case 104:
                onScaleChanged(message);
                break;
            case 106:
                onLcxIpResponse((LcxServerResponse) message);
                break;
            default:
                break;
        }
    }

    private void onLcxIpResponse(LcxServerResponse message) {
        notifyAction(new EventMessage(actionResponseLcxIp), message);
    }

    private void onImageLoadResponse(Message message) {
        ImageLoadResponse response = (ImageLoadResponse) message;
        int resultType = response.getResultType();
        String imageId = response.getImageId();
        // Starts as the success event and is switched to failure for any resultType other than 1.
        // Both carry image id, fail reason and sequence in that order, so resultType 0 yields
        // actionGetUploadFail(imageId, reason, sequence).
        EventMessage eventMessage = new EventMessage(actionGetUploadSuccess);
        String failReason = response.getFailReason();
        if (resultType != 1) {
            eventMessage.setAction(actionGetUploadFail);
        }
        notifyAction(eventMessage, imageId, failReason, response.getSequence());
    }

    private void onPlayResponse(Message message) {
        BaseResponse response = (BaseResponse) message;
        // 1 gives success with no arguments and -100 gives failure with the sequence and the
        // localized image_play_error. -101 means out of range and -102 a server deny. Any other
        // code gives failure with the sequence and a reason.
        switch (response.getResultType()) {
            case 1:
                notifyAction(new EventMessage(actionResponseSuccess));
                break;
            case -100:
                notifyAction(new EventMessage(actionResponseFailure), response.getSequence(),
                        MyApplication.getInstance().getString(R.string.image_play_error));
                break;
            case -101:
                notifyAction(new EventMessage(actionResponseOutOfRange));
                break;
            case -102:
                notifyAction(new EventMessage(actionServerDeny));
                break;
            default:
                String reason = response.getFailReason();
                // TextUtils.isEmpty treats null and "" alike, so both fall back to the localized
                // unknown_failure text.
                if (TextUtils.isEmpty(reason)) {
                    notifyAction(new EventMessage(actionResponseFailure), response.getSequence(),
                            MyApplication.getInstance().getString(R.string.unknown_failure));
                } else {
                    notifyAction(new EventMessage(actionResponseFailure), response.getSequence(),
                            reason);
                }
                break;
        }
    }

    private void onScaleChanged(Message message) {
        ImageScaleBase response = (ImageScaleBase) message;
        // Scale changes for any image other than the one last sent with actionPlay are dropped,
        // and all of them before the first play.
        if (currentImageId != null && currentImageId.equals(response.getImageId())) {
            // Emits centerX, centerY and scale in that order, the same order in which
            // sendImageScale reads its arguments.
            notifyAction(new EventMessage(actionGetServerScale), response.getCenterX(),
                    response.getCenterY(),
                    response.getScale());
        }
    }

    private int sendImageShowRequest(Object... args) {
        ImageShowRequest request = new ImageShowRequest();
        // Casting Object to int or double unboxes through Integer or Double, so a wrongly boxed
        // argument, such as an Integer in args[3], throws ClassCastException.
        request.setPort((int) args[0]);
        request.setUri((String) args[1]);
        request.setAnimation((int) args[2]);
        request.setMaxZoomIn((double) args[3]);
        // The MD5 is taken from "/" + uri, so a uri of sdcard/a.jpg is read from /sdcard/a.jpg,
        // while the uri itself goes out without the slash.
        String md5 = Md5Utils.getFileMd5(new File("/" + args[1]));
        request.setMd5(md5);
        // Returns the sequence number assigned by the sender; dispatchAction uses it as the play
        // event's argument.
        return CommandSender.sendCommandWithSequence((byte) 9, (byte) 1, request);
    }

    private void sendImageScale(Object... args) {
        ImageScaleBase request = new ImageScaleBase();
        // Arguments are centerX, centerY and scale, all doubles. The image id comes from the last
        // play and is null if none has been sent yet.
        request.setCenterX((double) args[0]);
        request.setCenterY((double) args[1]);
        request.setScale((double) args[2]);
        request.setImageId(currentImageId);
        CommandSender.sendCommandWithSequence((byte) 9, (byte) 4, request);
    }

    private void sendExit() {
        // Sent without payload or sequence, and no local state is reset.
        CommandSender.sendCommand((byte) 9, (byte) 2);
    }
}

/*
 * Runs multi-photo uploads over protocol group 14. UI request events become commands, and server
 * replies that arrive through actionCommand are relayed as response events. A start request builds
 * one show request per photo, each with a relative uri, a fixed maximum zoom and a file MD5. The
 * controller holds no state, and every reply except the supported count is forwarded whole.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.image.MultiImageRequest;
import com.renvivex.easiair.protocol.image.MultiImageSupportCount;
import com.renvivex.swstclient.model.PhotoItem;
import com.renvivex.swstclient.transport.CommandSender;
import com.renvivex.swstclient.transport.Md5Utils;

import java.io.File;
import java.util.List;

public class ImageUploadController extends BaseController {

    private static final String prefix = ImageUploadController.class.getName() + '.';
    /**
     * 监听网络回调
     */
    public static final String actionCommand = prefix + "action_command";
    /**
     * 请求还可以上传多少照片
     */
    public static final String actionRequestUploadableSize = prefix + "action_request_uploadable_size";
    /**
     * 这次还可以上传多少照片
     */
    public static final String actionResponseUploadableSize = prefix + "action_response_uploadable_size";
    /**
     * 请求开始上传
     */
    public static final String actionRequestStartUpload = prefix + "action_request_start_upload";
    /**
     * 开始上传的结果
     */
    public static final String actionResponseStartUpload = prefix + "action_response_start_upload";

    /**
     * 上传的结果
     */
    public static final String actionResponseUpload = prefix + "action_response_upload";

    /**
     * 请求取消上传
     */
    public static final String actionRequestCancelUpload = prefix + "action_request_cancel_upload";
    /**
     * 从lcx服务器获取上传的ip地址和端口号
     */
    public static final String actionRequestLcxIp = prefix + "action_request_lcx_ip";

    /**
     * 从lcx服务器获取上传的ip地址和端口号后的回调
     */
    public static final String actionResponseLcxIp = prefix + "action_response_lcx_ip";

    public ImageUploadController(EventBus bus) {
        super(bus, actionCommand, actionRequestUploadableSize, actionRequestStartUpload,
                actionRequestCancelUpload, actionRequestLcxIp, actionResponseLcxIp);
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        if (event != null && event.getAction() != null) {
            if (isAction(event, actionCommand)) {
                // args[0] must be a Message.
                handleMessage((Message) args[0]);
            } else if (isAction(event, actionRequestUploadableSize)) {
                requestUploadableSize();
            } else if (isAction(event, actionRequestStartUpload)) {
                // Arguments are a port int and a List of PhotoItem; the list cast is unchecked.
                startUpload((int) args[0], (List<PhotoItem>) args[1]);
            } else if (isAction(event, actionRequestCancelUpload)) {
                cancelUpload();
            } else if (isAction(event, actionRequestLcxIp)) {
                sendLcxIpRequest();
            }
        }
    }

    private void sendLcxIpRequest() {
        // Carries no payload; the reply with command id 105 is forwarded as actionResponseLcxIp.
        CommandSender.sendCommand((byte) 14, (byte) 5);
    }

    private void cancelUpload() {
        CommandSender.sendCommand((byte) 14, (byte) 4);
    }

    private void startUpload(int port, List<PhotoItem> list) {
        MultiImageRequest request = new MultiImageRequest();
        // The count and the array length both come from list.size(), so an empty list sends a
        // request with zero pictures.
        request.setPictureCount(list.size());
        ImageShowRequest[] requests = new ImageShowRequest[list.size()];
        for (int i = 0; i < requests.length; i++) {
            ImageShowRequest showRequest = new ImageShowRequest();
            showRequest.setPort(port);
            /* 此处uri不要绝对路径，相对路径就好 */
            String uri = list.get(i).getPath().substring(1);
            showRequest.setUri(uri);
            // Every picture gets a maximum zoom of 3.0, and no animation is set.
            showRequest.setMaxZoomIn(3.0);
            // The leading slash is put back so that the MD5 is computed on the absolute path.
            String md5 = Md5Utils.getFileMd5(new File("/" + uri));
            showRequest.setMd5(md5);
            requests[i] = showRequest;
        }
        request.setPictures(requests);
        // The returned sequence number is discarded; results are known only from the reply
        // messages.
        CommandSender.sendCommandWithSequence((byte) 14, (byte) 2, request);
    }

    private void requestUploadableSize() {
        CommandSender.sendCommand((byte) 14, (byte) 1);
    }


    private void handleMessage(Message message) {
        // Id 101 is the uploadable count, 102 the start result, 103 a single upload result and 105
        // the LCX address; any other id is ignored.
        switch (message.getCommandId()) {
            case 101:
                onUploadableSizeResponse(message);
                break;
            case 102:
                onStartUploadResponse(message);
                break;
            case 103:
                onUploadResponse(message);
                break;
            case 105:
                onLcxIpResponse((LcxServerResponse) message);
            default:
                break;
        }
    }

    private void onLcxIpResponse(LcxServerResponse message) {
        notifyAction(new EventMessage(actionResponseLcxIp), message);
    }

    private void onStartUploadResponse(Message message) {
        notifyAction(new EventMessage(actionResponseStartUpload), message);
    }

    private void onUploadResponse(Message message) {
        notifyAction(new EventMessage(actionResponseUpload), message);
    }

    private void onUploadableSizeResponse(Message message) {
        // Only the supported count is passed on, not the whole message.
        notifyAction(new EventMessage(actionResponseUploadableSize), ((MultiImageSupportCount) message)
                .getSupportCount());
    }
}

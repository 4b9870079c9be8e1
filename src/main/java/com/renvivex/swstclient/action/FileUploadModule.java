/*
 * Runs file uploads over the command channel and turns server replies into bus events.
 * dispatchEvent routes incoming bus actions: upload and progress events are republished, cancel
 * and LCX-IP requests send fixed command bytes, and an upload request builds a FileUploadRequest
 * from four positional arguments. Received protocol messages go through handleServerMessage, which
 * picks a handler by command id. Responses and results become success, accept, deny or failure
 * events, and a failure carries a reason taken from the response or from app string resources.
 */
package com.renvivex.swstclient.action;

import android.text.TextUtils;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.module.BaseModule;
import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.transport.CommandSender;

public class FileUploadModule extends BaseModule {
    private static final String TAG = "File upload";

    /**
     * Every action string starts with this class's fully qualified name, which keeps these actions
     * apart from those of modules that prefix with their own class name.
     */
    private static final String ACTION_PREFIX = FileUploadModule.class.getName() + ".";
    public static final String ACTION_UPLOAD = ACTION_PREFIX + "action_upload";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action_cancel";
    public static final String ACTION_RECEIVE = ACTION_PREFIX + "action_receive";
    public static final String ACTION_PROGRESS = ACTION_PREFIX + "action_progress";

    public static final String ACTION_SUCCESS = ACTION_PREFIX + "action_success";
    public static final String ACTION_FAILURE = ACTION_PREFIX + "action_failure";
    public static final String ACTION_SERVER_DENY = ACTION_PREFIX + "action_server_deny";
    public static final String ACTION_SERVER_ACCEPT = ACTION_PREFIX + "action_server_accept";
    public static final String ACTION_REQUEST_UPLOAD = ACTION_PREFIX + "action_request_upload";
    public static final String ACTION_REQUEST_LCX_IP = ACTION_PREFIX + "action_request_lcx_ip";
    public static final String ACTION_RESPONSE_LCX_IP = ACTION_PREFIX + "action_response_lcx_ip";

    /**
     * These are compared with BaseResponse.getResultType(); other values, including the negative
     * codes in the dispatch methods, get special or failure handling.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_SUCCESS = 1;

    /**
     * The list passed to the base class names the actions this module takes in;
     * ACTION_RESPONSE_LCX_IP is published by this module but is not in the list.
     */
    public FileUploadModule(EventBus bus) {
        super(bus,
            ACTION_UPLOAD,
            ACTION_CANCEL,
            ACTION_RECEIVE,
            ACTION_PROGRESS,

            ACTION_SUCCESS,
            ACTION_FAILURE,
            ACTION_SERVER_DENY,
            ACTION_SERVER_ACCEPT,
            ACTION_REQUEST_UPLOAD,
            ACTION_REQUEST_LCX_IP);
    }

    @Override
    public void handleEvent(EventMessage event, Object... obj) {
        if (event == null || event.getAction() == null) {
            return;
        }
        dispatchEvent(event, obj);
    }

    private void dispatchEvent(EventMessage event, Object... obj) {
        if (event.equals(ACTION_UPLOAD)) {
            publish(new EventMessage(ACTION_UPLOAD), obj);
        } else if (event.equals(ACTION_CANCEL)) {
            CommandSender.sendCommand((byte) 11, (byte) 2);
        } else if (event.equals(ACTION_RECEIVE)) {
            handleServerMessage((Message) obj[0]);
        } else if (event.equals(ACTION_PROGRESS)) {
            publish(event, obj);
        } else if (isAction(event, ACTION_REQUEST_UPLOAD)) {
            // obj must hold path, file type, file source and MD5 in that order; a null Integer in
            // slot 1 or 2 throws when unboxed.
            sendUploadRequest((String) obj[0], (Integer) obj[1], (Integer) obj[2],
                (String) obj[3]);
        } else if (isAction(event, ACTION_REQUEST_LCX_IP)) {
            sendLcxIpRequest();
        }
    }

    private void sendLcxIpRequest() {
        CommandSender.sendCommand((byte) 11, (byte) 4);
    }

    private void sendUploadRequest(String path, int fileType, int fileSource, String md5) {
        FileUploadRequest request = new FileUploadRequest();
        request.setUri(path);
        request.setPort(fileType);
        request.setOpen(fileSource);
        request.setMd5(md5);
        // lastIndexOf returns -1 when the path has no slash, so adding 1 gives 0 and the whole
        // path becomes the name; for "/sdcard/a.mp4" the name is "a.mp4".
        String name = path.substring(path.lastIndexOf('/') + 1);
        request.setName(name);
        CommandSender.sendCommandWithSequence((byte) 11, (byte) 1, request);
    }

    private void handleServerMessage(Message message) {
        int command = message.getCommandId();
        // Only command ids 101, 103 and 104 are handled; any other id is ignored and no event is
        // published.
        if (101 == command) {
            handleUploadResponse((BaseResponse) message);
        } else if (103 == command) {
            handleUploadResult((BaseResponse) message);
        } else if (104 == command) {
            onLcxServerResponse((LcxServerResponse) message);
        }
    }

    private void handleUploadResult(BaseResponse response) {
        // The result of command 103 goes through dispatchServerResult and not through the success
        // and failure path used for 101.
        dispatchServerResult(response.getResultType(), response.getFailReason());
    }

    private void handleUploadResponse(BaseResponse response) {
        int resultType = response.getResultType();
        // RESULT_UNKNOWN falls through to default, so every value except RESULT_SUCCESS is logged
        // and passed to dispatchFailure.
        switch (resultType) {
            case RESULT_SUCCESS:
                publish(new EventMessage(ACTION_SUCCESS));
                break;
            case RESULT_UNKNOWN:
            default:
                Logger.error(TAG, "upload fail: " + response.getFailReason());
                dispatchFailure(resultType, response.getFailReason());
                break;
        }
    }

    private void onLcxServerResponse(LcxServerResponse response) {
        publish(new EventMessage(ACTION_RESPONSE_LCX_IP), response);
    }

    private void dispatchFailure(int result, String reason) {
        // For -105 the reason is replaced by the close_by_server text, and -100 publishes a
        // failure with no argument. Any other code uses the server reason, or the unknown_failure
        // text when the reason is null or empty.
        switch (result) {
            case -105:
                publish(new EventMessage(ACTION_FAILURE),
                    MyApplication.getInstance().getString(R.string.close_by_server));
                break;
            case -100:
                publish(new EventMessage(ACTION_FAILURE));
                break;
            default:
                if (TextUtils.isEmpty(reason)) {
                    publish(new EventMessage(ACTION_FAILURE),
                        MyApplication.getInstance().getString(R.string.unknown_failure));
                } else {
                    publish(new EventMessage(ACTION_FAILURE), reason);
                }
                break;
        }
    }

    private void dispatchServerResult(int result, String reason) {
        // Success maps to ACTION_SERVER_ACCEPT and -102 to ACTION_SERVER_DENY, each with no
        // arguments; every other code becomes ACTION_FAILURE with the same reason fallback as
        // dispatchFailure.
        switch (result) {
            case RESULT_SUCCESS:
                publish(new EventMessage(ACTION_SERVER_ACCEPT));
                break;
            case -102:
                publish(new EventMessage(ACTION_SERVER_DENY));
                break;
            default:
                if (TextUtils.isEmpty(reason)) {
                    publish(new EventMessage(ACTION_FAILURE),
                        MyApplication.getInstance().getString(R.string.unknown_failure));
                } else {
                    publish(new EventMessage(ACTION_FAILURE), reason);
                }
                break;
        }
    }

    @Override
    public void release() {
        // The module holds no state of its own, so release only delegates to the base class.
        super.release();
    }
}

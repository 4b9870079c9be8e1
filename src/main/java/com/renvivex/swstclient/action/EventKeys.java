package com.renvivex.swstclient.action;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.manager.DeviceSessionManager;
import com.renvivex.swstclient.transport.NotificationHelper;

/**
 * Actions about other phones' requests. Posts of them reach the screens through this handler,
 * which forwards each one to its listeners. A new request is also shown as a notification that
 * opens the device list, and whether requests are pending is told to the main screen as
 * ACTION_PROMPT_RESULT (true once none is left), which sets its badge.
 */
public class EventKeys extends BaseHandler {
    private static final String PREFIX = EventKeys.class.getName() + ".";

    public static final String ACTION_SHOW_TOAST = PREFIX + "action_show_toast";
    /** (name, function type, function state) of one request, or (count) of several. */
    public static final String ACTION_SHOW_REQUEST = PREFIX + "action_show_request";
    public static final String ACTION_REQUEST_EMPTY = PREFIX + "action_request_empty";
    public static final String ACTION_PROMPT_RESULT = PREFIX + "action_prompt_result";
    /** This phone's answer (a BaseGranted) to another phone's request, sent while connected. */
    public static final String ACTION_ANSWER_REQUEST = PREFIX + "action_answer_request";

    public EventKeys(EventBus bus) {
        super(bus, ACTION_SHOW_TOAST, ACTION_SHOW_REQUEST, ACTION_REQUEST_EMPTY, ACTION_PROMPT_RESULT,
                ACTION_ANSWER_REQUEST);
    }

    @Override
    public void onEvent(EventMessage message, Object... args) {
        if (matches(message, ACTION_SHOW_REQUEST)) {
            NotificationHelper.showNotification(requestText(args));
        } else if (matches(message, ACTION_REQUEST_EMPTY)) {
            dispatch(new EventMessage(ACTION_PROMPT_RESULT), args);
        }
        dispatch(message, args);
    }

    private String requestText(Object... args) {
        if (args.length == 1) {
            return MyApplication.getInstance().getString(R.string.device_request_count, (Integer) args[0]);
        }
        return args[0] + " " + DeviceSessionManager.getInstance().getStatusText((Integer) args[1], (Integer) args[2]);
    }
}

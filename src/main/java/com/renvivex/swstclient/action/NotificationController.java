/*
 * Relays the two notification-clearing actions back onto the bus unchanged, without any arguments
 * they came with.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;

public class NotificationController extends BaseController {

    private static final String prefix = NotificationController.class.getName() + '.';
    /**
     * 清除通知（应用内）
     */
    public static final String actionClearNotificationInside = prefix + "action_clear_notification_inside";
    /**
     * 清除通知（应用外）
     */
    public static final String actionClearNotificationOutside = prefix + "action_clear_notification_outside";


    public NotificationController(EventBus bus) {
        super(bus, actionClearNotificationInside, actionClearNotificationOutside);
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        if (event != null && event.getAction() != null) {
            // Both branches notify the same event, and neither passes args on.
            if (isAction(event, actionClearNotificationInside)) {
                notifyAction(event);
            } else  if (isAction(event, actionClearNotificationOutside)) {
                notifyAction(event);
            }
        }
    }

}

/*
 * Registers and unregisters classes with the shared EventBus instance in response to two bus
 * actions. ACTION_PUT registers each argument and ACTION_REMOVE unregisters each. AvController
 * posts ACTION_REMOVE to take itself off the bus when it receives command 113.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.handler.BaseHandler;

public class ClassRegistry extends BaseHandler {

    private static final String PREFIX = ClassRegistry.class.getName() + ".";

    public static final String ACTION_PUT = PREFIX + "action_put";

    public static final String ACTION_REMOVE = PREFIX + "action_remove";

    public ClassRegistry(EventBus bus) {
        super(bus, ACTION_PUT, ACTION_REMOVE);
    }

    @Override
    public void onEvent(EventMessage event, Object... args) {

        if (event == null || event.getAction() == null) {
            return;
        }

        if (event.equals(ACTION_PUT)) {

            registerClasses(args);
        } else if (event.equals(ACTION_REMOVE)) {

            unregisterClasses(args);
        }
    }

    private void registerClasses(Object... args) {

        for (Object clazz : args) {
            // Each argument is cast to Class, so an argument of another type throws
            // ClassCastException.
            EventBus.getInstance().register((Class) clazz);
        }
    }

    private void unregisterClasses(Object... args) {

        for (Object clazz : args) {
            EventBus.getInstance().unregister((Class) clazz);
        }
    }
}

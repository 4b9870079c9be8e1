package com.renvivex.framework.event;

import android.os.Handler;
import android.os.Looper;

import com.renvivex.framework.handler.BaseHandler;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one bus. A post goes to the handlers that declared its action, one at a time on a
 * worker thread, since handlers may block on the network. Handlers answer with dispatch, which
 * goes to the request's own reply listener if it has one, else to every listener registered for
 * the action; listeners run on the main thread because they touch views.
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private static final EventBus INSTANCE = new EventBus();

    private final Map<String, List<BaseHandler>> handlers = new HashMap<>();
    private final Map<Class<?>, BaseHandler> instances = new HashMap<>();
    /** Handlers that several screens put on the bus stay until the last one removes them. */
    private final Map<Class<?>, Integer> counts = new HashMap<>();
    private final Map<String, Map<Object, EventListener>> listeners = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the handler through its (EventBus) constructor, which declares its actions.
     */
    public synchronized void register(Class<?> clazz) {
        Integer count = counts.get(clazz);
        counts.put(clazz, count == null ? 1 : count + 1);
        if (count != null) {
            return;
        }
        try {
            instances.put(clazz, (BaseHandler) clazz.getConstructor(EventBus.class).newInstance(this));
        } catch (ReflectiveOperationException e) {
            counts.remove(clazz);
            Logger.error(TAG, "register " + clazz, e);
        }
    }

    public synchronized void unregister(Class<?> clazz) {
        Integer count = counts.get(clazz);
        if (count == null) {
            return;
        }
        if (count > 1) {
            counts.put(clazz, count - 1);
            return;
        }
        counts.remove(clazz);
        BaseHandler handler = instances.remove(clazz);
        for (List<BaseHandler> list : handlers.values()) {
            list.remove(handler);
        }
        handler.destroy();
    }

    /** Called by a handler's constructor with the actions it serves. */
    public synchronized void subscribe(BaseHandler handler, String... actions) {
        for (String action : actions) {
            List<BaseHandler> list = handlers.get(action);
            if (list == null) {
                list = new ArrayList<>();
                handlers.put(action, list);
            }
            list.add(handler);
        }
    }

    public void post(final EventMessage message, final Object... args) {
        worker.execute(() -> {
            List<BaseHandler> targets;
            synchronized (EventBus.this) {
                List<BaseHandler> list = handlers.get(message.getAction());
                targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
            }
            if (targets.isEmpty()) {
                Logger.warn(TAG, "no handler for " + message.getAction());
            }
            for (BaseHandler handler : targets) {
                try {
                    handler.onEvent(message, args);
                } catch (RuntimeException e) {
                    Logger.error(TAG, "handler failed on " + message.getAction(), e);
                }
            }
        });
    }

    /**
     * Posts with a one-shot reply listener that gets the handler's answer instead of the
     * registered listeners.
     */
    public void request(EventMessage message, EventListener replyListener, Object... args) {
        message.setReplyListener(replyListener);
        post(message, args);
    }

    public void dispatch(final EventMessage message, final Object... args) {
        final EventListener reply = message.takeReplyListener();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reply != null) {
                reply.onEvent(message, args);
                return;
            }
            List<EventListener> targets;
            synchronized (EventBus.this) {
                Map<Object, EventListener> map = listeners.get(message.getAction());
                targets = map == null ? new ArrayList<>() : new ArrayList<>(map.values());
            }
            for (EventListener listener : targets) {
                // A listener removed after this dispatch was queued is skipped.
                if (isListening(listener, message.getAction())) {
                    listener.onEvent(message, args);
                }
            }
        });
    }

    private synchronized boolean isListening(EventListener listener, String action) {
        Map<Object, EventListener> map = listeners.get(action);
        return map != null && map.containsValue(listener);
    }

    /** The owner, a screen, later removes its own listener of an action and no one else's. */
    public synchronized void addListener(Object owner, EventListener listener, String... actions) {
        for (String action : actions) {
            Map<Object, EventListener> map = listeners.get(action);
            if (map == null) {
                map = new LinkedHashMap<>();
                listeners.put(action, map);
            }
            map.put(owner, listener);
        }
    }

    public synchronized void removeListener(Object owner, String... actions) {
        for (String action : actions) {
            Map<Object, EventListener> map = listeners.get(action);
            if (map != null) {
                map.remove(owner);
            }
        }
    }
}

/*
 * Adds one optional callback to the base eventful view so a caller can react each time the view's
 * event is performed. The four constructors pass their arguments straight to the base class.
 */
package com.renvivex.swstclient.event;

import com.renvivex.core.view.BaseEventfulView;

import java.util.HashMap;

public class EventfulView extends BaseEventfulView {

    public EventfulView.ActionListener listener;

    public EventfulView(int id, int contentId, int eventType, HashMap<String, Integer> eventExt) {
        super(id, contentId, eventType, eventExt);
    }

    public EventfulView(int id, int contentId, int eventType, int position, HashMap<String, Integer> eventExt) {
        super(id ,contentId, eventType, position ,eventExt);
    }

    public EventfulView(int id, int contentId, int eventType, int position) {
        super(id, contentId, eventType, position);
    }

    public EventfulView(int id, int contentId, int eventType) {
        super(id, contentId, eventType);
    }

    @Override
    public void performEvent() {
        // The base behavior runs first, so the listener fires only after it. With no listener set,
        // the call behaves like the base class alone.
        super.performEvent();
        if (listener != null) {
            listener.onEvent();
        }
    }

    public void setListener(EventfulView.ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onEvent();
    }
}

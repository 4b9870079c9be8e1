package com.renvivex.swstclient.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvivex.swstclient.listener.RemoteControl;

/**
 * Turns the touch pad screen's touches into RemoteControl calls. The active view is a mouse key:
 * pressing it calls onKeyPress, lifting it onKeyRelease. Any other view is a pad: a finger's
 * movement is reported as onMove and onScroll steps, and a touch that never moved past the slop
 * as onTap. Which view means what is the listener's choice.
 */
public class TouchHandler {
    private final int touchSlop;
    private RemoteControl listener;
    private int activeId = View.NO_ID;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean moved;

    public TouchHandler(Activity activity) {
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setListener(RemoteControl listener) {
        this.listener = listener;
    }

    public void setActiveId(int id) {
        activeId = id;
    }

    public boolean handleTouch(int id, MotionEvent event) {
        if (listener == null) {
            return false;
        }
        if (id == activeId) {
            handleKey(id, event);
        } else {
            handlePad(id, event);
        }
        return true;
    }

    private void handleKey(int id, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onKeyPress(id);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onKeyRelease(id);
                break;
            default:
                break;
        }
    }

    private void handlePad(int id, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    break;
                }
                moved = true;
                listener.onMove(id, event.getX() - lastX, event.getY() - lastY);
                listener.onScroll(id, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    listener.onTap(id);
                }
                break;
            default:
                break;
        }
    }

    /** Forgets the key and the finger, e.g. when the screen's views go away. */
    public void reset() {
        activeId = View.NO_ID;
        moved = false;
    }
}

package com.renvivex.swstclient.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvivex.swstclient.listener.RemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchHandlerTest {
    private static final int KEY = 1;
    private static final int PAD = 2;
    private final List<String> calls = new ArrayList<>();

    /** A key is held from down to up; on the pad a wobble inside the slop is still a tap, a longer move is reported in steps. */
    @Test
    public void keysHoldAndPadTellsTapsFromMoves() {
        TouchHandler handler = new TouchHandler(Robolectric.setupActivity(Activity.class));
        handler.setListener(recorder());
        handler.setActiveId(KEY);
        handler.handleTouch(KEY, event(MotionEvent.ACTION_DOWN, 0, 0));
        handler.handleTouch(KEY, event(MotionEvent.ACTION_UP, 0, 0));

        handler.handleTouch(PAD, event(MotionEvent.ACTION_DOWN, 100, 100));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_MOVE, 102, 101));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_UP, 102, 101));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_DOWN, 100, 100));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_MOVE, 160, 130));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_MOVE, 170, 120));
        handler.handleTouch(PAD, event(MotionEvent.ACTION_UP, 170, 120));

        assertEquals("[down 1, up 1, tap 2, move 2 60 30, level 2 30, move 2 10 -10, level 2 -10]", calls.toString());
    }

    private RemoteControl recorder() {
        return new RemoteControl() {
            @Override
            public void setState(int state) {
                calls.add("down " + state);
            }

            @Override
            public void setLevel(int at, float value) {
                calls.add("level " + at + " " + (int) value);
            }

            @Override
            public void setPosition(int direction, float horizontal, float vertical) {
                calls.add("move " + direction + " " + (int) horizontal + " " + (int) vertical);
            }

            @Override
            public void enable(int type) {
                calls.add("up " + type);
            }

            @Override
            public void disable(int type) {
                calls.add("tap " + type);
            }

            @Override
            public void toggle(int type) {
                calls.add("toggle " + type);
            }
        };
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}

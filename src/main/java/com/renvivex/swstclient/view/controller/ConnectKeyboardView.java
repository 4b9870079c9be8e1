/*
 * Animates a grid keyboard open and shut in ten steps of one tenth of its full height. The steps
 * run through Handler messages sent 10 ms apart. collapse and expand flip the expanded flag and
 * cancel pending steps in both directions before queuing the first step. Each step reschedules
 * itself until the height reaches 0 or the full height, then fires the listener. Because the view
 * starts expanded, expand does nothing until a collapse has read the full height.
 */
package com.renvivex.swstclient.view.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renvivex.easiair.client.R;

/**
 * 连接键盘，支持逐步展开和收起
 */
public class ConnectKeyboardView extends GridView {

    private static final int STEPS = 10;
    private static final int STEP_DELAY_MS = 10;
    private static final int MSG_COLLAPSE = 291;
    private static final int MSG_EXPAND = 292;

    private boolean expanded = true;

    private int fullHeight;
    private int stepHeight;
    private OnKeyboardDisplayListener listener;

    /**
     * This Handler uses the Looper of the thread that builds the view, so steps run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COLLAPSE:
                    ViewGroup.LayoutParams params = getLayoutParams();
                    // Example: with a full height of 305 px, stepHeight is 30. The height falls
                    // 305, 275, …, 5, then to -25, which is clamped to 0 on the eleventh step.
                    params.height -= stepHeight;
                    if (params.height > 0) {
                        handler.sendEmptyMessageDelayed(MSG_COLLAPSE, STEP_DELAY_MS);
                    } else {
                        params.height = 0;
                        if (listener != null) {
                            listener.onCollapsed();
                        }
                    }
                    // Reassigning the params is what makes the view lay out again at the new
                    // height.
                    setLayoutParams(params);
                    break;
                case MSG_EXPAND:
                    params = getLayoutParams();
                    params.height += stepHeight;
                    // The last step may pass fullHeight, so the height is clamped to it exactly
                    // before onExpanded fires.
                    if (params.height < fullHeight) {
                        handler.sendEmptyMessageDelayed(MSG_EXPAND, STEP_DELAY_MS);
                    } else {
                        params.height = fullHeight;
                        if (listener != null) {
                            listener.onExpanded();
                        }
                    }
                    setLayoutParams(params);
                    break;
            }
        }
    };

    public ConnectKeyboardView(Context context) {
        this(context, null);
    }

    public ConnectKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardDisplayListener(OnKeyboardDisplayListener listener) {
        this.listener = listener;
    }

    /**
     * 展开键盘
     */
    public synchronized void expand() {
        if (!expanded) {
            expanded = true;

            // Removing both message types stops a reverse animation that is still running. The new
            // one then continues from the current height instead of the two fighting.
            handler.removeMessages(MSG_EXPAND);
            handler.removeMessages(MSG_COLLAPSE);
            handler.sendEmptyMessageDelayed(MSG_EXPAND, STEP_DELAY_MS);
        }
    }

    /**
     * 收起键盘
     */
    public synchronized void collapse() {
        if (expanded) {
            expanded = false;

            //首次收起时读取键盘高度并计算每步高度
            if (fullHeight == 0) {
                fullHeight = getContext().getResources().getDimensionPixelSize(R.dimen
                        .connect_keyboard_height);
                // Integer division. Any remainder is absorbed by the final clamping step.
                stepHeight = fullHeight / STEPS;
            }

            handler.removeMessages(MSG_EXPAND);
            handler.removeMessages(MSG_COLLAPSE);
            handler.sendEmptyMessageDelayed(MSG_COLLAPSE, STEP_DELAY_MS);
        }
    }

    public interface OnKeyboardDisplayListener {
        void onExpanded();

        void onCollapsed();
    }
}

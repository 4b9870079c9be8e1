/*
 * Turns touches on two key views, a touch pad and a scroller into remote mouse events. Every touch
 * goes to onTouch, which hands it to a TouchHandler created in onActivityCreated; that handler
 * calls back through the RemoteControl methods here, each of which posts a RemoteControlController
 * action. Pad moves carry the pad size and scrolls carry the scroller size, both read by runnables
 * posted when the views are created. onDestroyView resets and drops the handler and the size
 * points, after which onTouch returns false.
 */
package com.renvivex.swstclient.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.listener.RemoteControl;
import com.renvivex.swstclient.action.RemoteControlController;
import com.renvivex.swstclient.util.TouchHandler;
import com.renvivex.swstclient.transport.DialogUtils;
import com.renvivex.swstclient.transport.ScreenUtils;

/**
 * 虚拟鼠标触控板模块
 */
public class TouchBarControllerFragment extends BaseFragment implements View.OnTouchListener,
        RemoteControl {

    private View rootView;
    private TextView leftKeyView, rightKeyView;
    private ImageView touchPadView, scrollerView;

    /**
     * Pad size with the larger side in both x and y; stays 0,0 until updateTouchPadSize runs.
     */
    private Point touchPadSize;
    /**
     * The scroller's own width and height; 0,0 until updateScrollerSize runs.
     */
    private Point scrollerSize;

    /**
     * Null before onActivityCreated and after onDestroyView, which onTouch checks for.
     */
    private TouchHandler touchBarController;

    public static TouchBarControllerFragment newInstance() {
        return new TouchBarControllerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout_ attributes aren't applied from
        // a container.
        rootView = inflater.inflate(R.layout.fragment_touch_bar_controller, null, false);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        touchBarController = new TouchHandler(getActivity());
        touchBarController.setListener(this);
    }

    /**
     * 初始化虚拟鼠标触控板控件属性
     */
    private void initViews() {
        // Each key gets half the screen width, e.g. 540 px on a 1080 px wide screen.
        int width = ScreenUtils.getScreenWidth() / 2;

        leftKeyView = (TextView) rootView.findViewById(R.id.controller_leftKey_textView);
        rightKeyView = (TextView) rootView.findViewById(R.id.controller_rightKey_textView);
        touchPadView = (ImageView) rootView.findViewById(R.id.controller_touchPad_imageView);
        scrollerView = (ImageView) rootView.findViewById(R.id.controller_scroller_imageView);

        DialogUtils.setWidth(leftKeyView, width);
        DialogUtils.setWidth(rightKeyView, width);

        // When AppConfig.getTimeout() returns 2, the right key shows the back string.
        if (AppConfig.getTimeout() == 2) {
            rightKeyView.setText(getString(R.string.back));
        }

        leftKeyView.setOnTouchListener(this);
        rightKeyView.setOnTouchListener(this);
        touchPadView.setOnTouchListener(this);
        scrollerView.setOnTouchListener(this);

        // A clickable view claims ACTION_DOWN even when onTouch returns false, so the rest of each
        // gesture still reaches onTouch.
        leftKeyView.setClickable(true);
        rightKeyView.setClickable(true);
        touchPadView.setClickable(true);
        scrollerView.setClickable(true);

        // Made with each view, since onDestroyView drops them.
        touchPadSize = new Point();
        scrollerSize = new Point();
        // Posted so the sizes are read later on the UI thread instead of during inflation, when
        // widths are still 0.
        touchPadView.post(updateTouchPadSize);
        scrollerView.post(updateScrollerSize);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (touchBarController != null) {
            int id = v.getId();
            if (id == R.id.controller_leftKey_textView || id == R.id.controller_rightKey_textView) {
                // Only the two keys are marked active before handling; pad and scroller touches
                // are passed on without it.
                touchBarController.setActiveId(id);
            }
            // The handler's result decides whether the touch is consumed here.
            result = touchBarController.handleTouch(id, event);
        }
        return result;
    }

    private Runnable updateTouchPadSize = new Runnable() {
        @Override
        public void run() {
            int size;
            // The larger side wins, e.g. a 600 x 400 pad gives 600 for both x and y.
            if (touchPadView.getWidth() > touchPadView.getHeight()) {
                size = touchPadView.getWidth();
            } else {
                size = touchPadView.getHeight();
            }
            touchPadSize.x = size;
            touchPadSize.y = size;
        }
    };

    private Runnable updateScrollerSize = new Runnable() {
        @Override
        public void run() {
            scrollerSize.x = scrollerView.getWidth();
            scrollerSize.y = scrollerView.getHeight();
        }
    };

    @Override
    public void onDestroyView() {
        if (touchBarController != null) {
            touchBarController.reset();
            touchBarController = null;
        }
        // Pending size runnables are removed before the points are nulled, so a late run can't
        // write into a null point.
        touchPadView.removeCallbacks(updateTouchPadSize);
        scrollerView.removeCallbacks(updateScrollerSize);
        touchPadSize = null;
        scrollerSize = null;
        super.onDestroyView();
    }

    /**
     * A key's press and release are its mouse button's down and up, and a tap on the touch pad
     * is a left single click. toggle sends nothing.
     */
    @Override
    public void onKeyPress(int id) {
        if (id == R.id.controller_leftKey_textView) {
            postEvent(new EventMessage(RemoteControlController.actionLeftDown));
        } else if (id == R.id.controller_rightKey_textView) {
            postEvent(new EventMessage(RemoteControlController.actionRightDown));
        }
    }

    @Override
    public void onKeyRelease(int id) {
        if (id == R.id.controller_leftKey_textView) {
            postEvent(new EventMessage(RemoteControlController.actionLeftUp));
        } else if (id == R.id.controller_rightKey_textView) {
            postEvent(new EventMessage(RemoteControlController.actionRightUp));
        }
    }

    @Override
    public void onTap(int id) {
        if (id == R.id.controller_touchPad_imageView) {
            postEvent(new EventMessage(RemoteControlController.actionLeftSingleClick));
        }
    }

    @Override
    public void toggle(int id) {

    }

    @Override
    public void onMove(int id, float x, float y) {
        if (id == R.id.controller_touchPad_imageView) {
            // Offsets are widened to double and sent with the pad size; moves from other views are
            // ignored.
            postEvent(new EventMessage(RemoteControlController.actionMouseOffsetMove), (double) x, (double) y, touchPadSize);
        }
    }

    @Override
    public void onScroll(int id, float level) {
        if (id == R.id.controller_scroller_imageView) {
            // Only the scroller scrolls; its level goes as a double together with the scroller
            // size.
            postEvent(new EventMessage(RemoteControlController.actionMouseScroll), (double) level, scrollerSize);
        }
    }
}

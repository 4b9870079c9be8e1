/*
 * Draws a grab-screen hint bar that slides open and shut by animating its own height between 0 and
 * 45, with each value passed through setHeight. The shown flag keeps show and hide from restarting
 * an animation that already ran. show does nothing while a connection exists or is being made. A
 * tap on the text posts a grab-screen event on the EventBus. A tap on the text or the icon then
 * hides the bar, marks it clicked and notifies the listener.
 */
package com.renvivex.swstclient.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.core.event.Event;
import com.renvivex.framework.event.EventBus;
import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.connection.ConnectionManager;
import com.renvivex.swstclient.event.ActionCodes;
import com.renvivex.swstclient.util.ViewUtils;
import com.renvivex.swstclient.transport.DialogUtils;

/**
 * 抓屏提示
 */
public class GrabScreenLayout extends FrameLayout implements View.OnClickListener {

    private TextView grabTextView;
    private ImageView grabImageView;
    /**
     * Heights are in dp; setHeight converts them to pixels.
     */
    private static final int HEIGHT_MAX = 45;
    private static final int HEIGHT_MIN = 0;
    private static final String HEIGHT_PROPERTY = "height";
    private static final int ANIM_DURATION = 400;

    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    private boolean shown;
    private boolean clicked;
    private OnGrabScreenListener listener;

    public GrabScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        initAnimators();
    }

    /**
     * 设置抓屏提示监听器
     */
    public void setOnGrabScreenListener(OnGrabScreenListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化视图
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.grab_screen_hint, this);

        grabTextView = (TextView) findViewById(R.id.grab_screen_textView);

        grabImageView = (ImageView) findViewById(R.id.grab_screen_imageView);

        grabTextView.setOnClickListener(this);
        grabImageView.setOnClickListener(this);
    }

    /**
     * 初始化动画
     */
    private void initAnimators() {
        // ObjectAnimator finds setHeight(int) by the "height" property name, so that method must
        // stay public with that signature.
        showAnimator = ObjectAnimator.ofInt(this, HEIGHT_PROPERTY, HEIGHT_MIN, HEIGHT_MAX);
        showAnimator.setDuration(ANIM_DURATION);

        hideAnimator = ObjectAnimator.ofInt(this, HEIGHT_PROPERTY, HEIGHT_MAX, HEIGHT_MIN);
        hideAnimator.setDuration(ANIM_DURATION);

    }

    /**
     * 返回抓屏提示是否被点击过
     */
    public boolean isClicked() {
        return clicked;
    }

    /**
     * 设置抓屏提示点没点击
     *
     * @param j 布尔值
     */
    public void setIsClick(boolean j) {
        this.clicked = j;
    }

    /**
     * 显示
     */
    public void show() {
        if (ConnectionManager.getInstance().isConnected() || ConnectionManager.getInstance().isConnecting()) {
            return;
        }

        // Visibility is set even when already shown. When the bar is collapsed it must be visible
        // before the height animation starts, or nothing would appear.
        setVisibility(View.VISIBLE);
        if (!shown) {
            showAnimator.start();
        }
        shown = true;
    }

    /**
     * 隐藏
     */
    public void hide() {
        if (shown) {
            // hide leaves the view VISIBLE at height 0 rather than GONE; only reset sets GONE.
            hideAnimator.start();
        }
        shown = false;
    }

    /**
     * 重置
     */
    public void reset() {
        // Collapses instantly without animation, so the next show() animates again.
        setVisibility(View.GONE);
        setHeight(0);
        shown = false;
    }

    /**
     * 设置抓屏提示高度，属性动画通过"height"属性调用
     */
    public void setHeight(int height) {
        ViewUtils.setViewHeight(this, DialogUtils.dpToPx(height));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With no break, a text tap posts the event and then falls into the icon case, so both
            // taps run onGrabClicked but only the text posts the event.
            case R.id.grab_screen_textView:
                EventBus.getInstance().post(new Event(ActionCodes.ACTION_GRAB_SCREEN));
            case R.id.grab_screen_imageView:
                onGrabClicked();
                break;
            default:
        }
    }

    /**
     * 点击后抓屏提示的相应动作
     */
    private void onGrabClicked() {
        hide();
        // The clicked flag stays set until setIsClick(false) is called; hide and reset do not
        // clear it.
        setIsClick(true);
        if (listener != null) {
            listener.onGrabScreen();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        if (showAnimator != null) {
            // end() jumps an animation that is still running to its final height, so no further
            // setHeight calls reach a detached view.
            showAnimator.end();
        }
        if (hideAnimator != null) {
            hideAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 抓屏提示点击事件监听器
     */
    public interface OnGrabScreenListener {
        void onGrabScreen();
    }

}

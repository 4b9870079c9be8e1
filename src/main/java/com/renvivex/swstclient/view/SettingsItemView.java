/*
 * Builds one settings row from an inflated layout holding an icon, title, message and indicator.
 * Each convenience constructor fills the row one of three ways: plain text with a click listener,
 * a custom view that takes the message's place, or text whose CallbackClickListener can later
 * replace the message through onAction. An icon of 0 hides the icon. A null click action hides the
 * indicator, moves the message to the right edge and swallows all touches.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.listener.CallbackClickListener;

public class SettingsItemView extends RelativeLayout implements CallbackClickListener.ActionCallback {
    private TextView titleView;
    private TextView messageView;

    public SettingsItemView(Context context) {
        this(context, null, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * @param icon        图标资源，可以为0
     * @param title       标题
     * @param msg         此view的文本信息
     * @param clickAction 点击事件的处理，可以为null
     */
    public SettingsItemView(Context context, int icon, String title, String msg, View.OnClickListener clickAction) {
        this(context);
        bindTextAndClick(icon, title, msg, clickAction);
    }

    public SettingsItemView(Context context, int icon, String title, View customAction, View.OnClickListener clickAction) {
        this(context);
        bindCustomView(icon, title, customAction, clickAction);
    }

    public SettingsItemView(Context context, int icon, String title, String msg, CallbackClickListener clickAction) {
        this(context);
        bindClickable(icon, title, msg, clickAction);
    }

    private void initView(@NonNull Context context) {
        setBackgroundResource(R.drawable.settings_item_color);
        inflate(context, R.layout.settings_item_layout, this);
        titleView = findViewById(R.id.settings_item_title);
        messageView = findViewById(R.id.settings_item_msg);
    }

    private void bindTextAndClick(int icon, String title, String msg, View.OnClickListener clickAction) {
        titleView.setText(title);
        messageView.setText(msg);
        setClickAction(clickAction);
        setIcon(icon);
    }

    /**
     * Registers this row as the listener's callback so it can push new message text back through
     * onAction; a null listener takes the no-click path.
     */
    private void bindClickable(int icon, String title, String msg, CallbackClickListener clickAction) {
        if (clickAction != null) {
            clickAction.setListener(this);
        }
        bindTextAndClick(icon, title, msg, (View.OnClickListener) clickAction);
    }

    private void bindCustomView(int icon, String title, View customAction, View.OnClickListener clickAction) {
        titleView.setText(title);
        // The custom view takes over the message's layout params, so it lands in the same slot
        // once the message view is removed.
        customAction.setLayoutParams(messageView.getLayoutParams());
        removeView(messageView);
        addView(customAction);
        setIcon(icon);
        setClickAction(clickAction);
    }

    private void setIcon(int icon) {
        ImageView iconView = findViewById(R.id.setting_item_icon);
        // Icon 0 hides the icon; otherwise the title moves right of it and its left margin drops
        // to a third, e.g. 48 px becomes 16 px.
        if (icon == 0) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(icon);
            RelativeLayout.LayoutParams lp = (LayoutParams) titleView.getLayoutParams();
            lp.removeRule(ALIGN_PARENT_LEFT);
            lp.addRule(RIGHT_OF, R.id.setting_item_icon);
            lp.leftMargin = lp.leftMargin / 3;
            titleView.setLayoutParams(lp);
        }
    }

    private void setClickAction(View.OnClickListener clickAction) {
        // With no action, the message aligns to the parent's right edge in place of the hidden
        // indicator, and a touch listener returning true consumes every touch on the row.
        if (clickAction == null) {
            findViewById(R.id.settings_item_indicator).setVisibility(GONE);
            LayoutParams lp = (LayoutParams) messageView.getLayoutParams();
            lp.removeRule(RelativeLayout.LEFT_OF);
            lp.addRule(ALIGN_PARENT_RIGHT);
            messageView.setLayoutParams(lp);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnClickListener(clickAction);
        }
    }

    @Override
    public void onAction(Object... data) {
        messageView.setText((String) data[0]);
    }
}

/*
 * Builds a horizontal tool bar of text items, each carrying its action string as its view tag. The
 * owner gives one click listener to setOnItemClickListener, which can tell the items apart by
 * their tags, and dims or restores the whole bar with setItemsEnable. Items must all be added
 * before the listener is set.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.action.RemoteDesktopHandler;

/**
 * The remote desktop's tool bar. Each item's tag is the action its click posts.
 */
public class RemoteScreenBtnGroupView extends LinearLayout {

    public RemoteScreenBtnGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only one item is added, so the bar holds the keyboard action alone.
        addItem(R.string.remote_keyboard, RemoteDesktopHandler.KEYBOARD);
    }

    private void addItem(int textRes, String action) {
        TextView item = new TextView(getContext());
        item.setText(textRes);
        // The tag is the action string, so a shared listener needs no per-item state.
        item.setTag(action);
        item.setTextColor(getResources().getColor(R.color.remote_tool_text));
        item.setBackgroundColor(getResources().getColor(R.color.remote_tool_background));
        int padding = getResources().getDimensionPixelSize(R.dimen.remote_tool_padding);
        item.setPadding(padding, padding, padding, padding);
        addView(item);
    }

    /**
     * Reaches only the children present at the call; an item added later would get no listener.
     */
    public void setOnItemClickListener(OnClickListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    /** Items stay disabled while the desktop is still connecting. */
    public void setItemsEnable(boolean enable) {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            item.setEnabled(enable);
            // Disabled items are dimmed to 0.4 alpha because their fixed text colour does not
            // change with the enabled state.
            item.setAlpha(enable ? 1.0f : 0.4f);
        }
    }
}

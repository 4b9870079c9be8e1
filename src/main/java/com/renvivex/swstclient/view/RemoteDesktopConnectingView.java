package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * The overlay shown while a picture from the display is awaited. A tap on it cancels; the cancel
 * word says so and can be hidden where there is nothing to cancel.
 */
public class RemoteDesktopConnectingView extends LinearLayout {
    private final TextView cancelView;

    public RemoteDesktopConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.remote_connecting_background));
        addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(R.string.remote_connecting);
        textView.setTextColor(getResources().getColor(R.color.remote_tool_text));
        addView(textView);
        cancelView = new TextView(context);
        cancelView.setText(R.string.cancel);
        cancelView.setTextColor(getResources().getColor(R.color.remote_tool_text));
        int padding = getResources().getDimensionPixelSize(R.dimen.remote_tool_padding);
        cancelView.setPadding(padding, padding, padding, padding);
        addView(cancelView);
    }

    public void setCancelVisible(int visibility) {
        cancelView.setVisibility(visibility);
    }
}

/*
 * Shows a centred label with a hidden spinner beside it. showIdle, showMirroring and showFailed
 * each pass a text and a background colour to show. setProgressVisible toggles the spinner on its
 * own. A state change replaces only the label and background, so the spinner keeps its visibility
 * until it is set again.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * The function grid's mirror button: its label and colour tell idle, mirroring and failed apart,
 * and a spinner shows while the display is answering. MirroringController drives it.
 */
public class ScreenMirroringView extends LinearLayout {
    private final TextView label;
    private final ProgressBar progress;

    public ScreenMirroringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        label = new TextView(context);
        label.setTextColor(getResources().getColor(R.color.mirror_text));
        // The padding is in raw pixels, not a dimension resource, so it does not scale with screen
        // density.
        label.setPadding(24, 24, 24, 24);
        addView(label);
        progress = new ProgressBar(context);
        // GONE rather than INVISIBLE, so the hidden spinner takes no room and the label stays
        // centred.
        progress.setVisibility(View.GONE);
        addView(progress);
        // Starting in the idle state means the label is never empty.
        showIdle();
    }

    public void showIdle() {
        show(R.string.mirror_start, R.color.mirror_idle);
    }

    public void showMirroring() {
        show(R.string.mirror_running, R.color.mirror_running);
    }

    public void showFailed() {
        show(R.string.mirror_retry, R.color.mirror_failed);
    }

    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void show(int text, int color) {
        label.setText(text);
        setBackgroundColor(getResources().getColor(color));
    }
}

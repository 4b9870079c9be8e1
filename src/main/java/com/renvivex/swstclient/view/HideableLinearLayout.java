/*
 * Provides a LinearLayout whose visibility requests are obeyed only while it sits fully above its
 * own top edge. In any other position it forces itself to VISIBLE, whatever value was asked for.
 */
package com.renvivex.swstclient.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HideableLinearLayout extends LinearLayout {
    public HideableLinearLayout(Context context) {
        super(context);
    }

    public HideableLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HideableLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HideableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Stays visible unless moved fully above its top edge.
    @Override
    public void setVisibility(int visibility) {
        // Exact float comparison: with height 120, only y == -120.0 passes the requested value
        // through, and -119.5 still yields VISIBLE.
        if (getY() != -getHeight()) {
            super.setVisibility(VISIBLE);
        } else {
            super.setVisibility(visibility);
        }
    }
}

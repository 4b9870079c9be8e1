/*
 * Spins the icon one full turn per second, linearly and without end, until stopped.
 */
package com.renvivex.swstclient.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * The icon that turns while a connect attempt runs.
 */
public class ConnectingIconView extends ImageView {

    private static final long TURN_MS = 1000;

    private ObjectAnimator animator;

    public ConnectingIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        // The animator is built once and reused by later starts.
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
            animator.setDuration(TURN_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.start();
    }

    public void stopLoading() {
        if (animator != null) {
            animator.cancel();
        }
        // Cancel leaves the icon at its current angle, so it is set upright again.
        setRotation(0f);
    }
}

package com.renvivex.swstclient.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Builds the fade of the connect page when it is shown or hidden with a custom animation, and
 * tells the host when the page underneath may show or hide.
 */
public class AnimationController {

    private static final long DURATION_MS = 300;

    private final View view;
    private AnimationListener animationListener;

    public AnimationController(View view) {
        this.view = view;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    /**
     * The menu is told when the fade starts, so it is already there while the page fades out; the
     * connect page is reported once it is fully shown.
     */
    public Animator createAnimator(final boolean enter) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, enter ? 0f : 1f, enter ? 1f : 0f);
        animator.setDuration(DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (animationListener != null) {
                    animationListener.onMenuVisibilityChanged(enter);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationListener != null) {
                    animationListener.onConnectVisibilityChanged(enter);
                }
            }
        });
        return animator;
    }

    public interface AnimationListener {
        void onMenuVisibilityChanged(boolean visible);

        void onConnectVisibilityChanged(boolean visible);
    }
}

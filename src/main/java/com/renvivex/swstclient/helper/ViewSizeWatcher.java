/*
 * Reports a view's size changes by listening to global layout passes and comparing the width and
 * height with the last reported pair. Layouts with a zero side are skipped. When setRotated(true)
 * is in effect, a plain swap of width and height is neither reported nor stored. The constructor
 * attaches at once, and detach and attach remove and re-add the same listener.
 */
package com.renvivex.swstclient.helper;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewSizeWatcher {
    public interface OnSizeChangeListener {
        void onSizeChanged();
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View view;
    /**
     * Both start at 0, so the first layout with a non-zero size always reports.
     */
    private int lastWidth;
    private int lastHeight;
    private boolean rotated;

    public ViewSizeWatcher(View v, final OnSizeChangeListener listener) {
        view = v;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                }
                if (view.getHeight() != lastHeight || view.getWidth() != lastWidth) {
                    // When rotated is set, a plain swap of width and height is not reported
                    if (!rotated || view.getHeight() != lastWidth || view.getWidth() != lastHeight) {
                        lastWidth = view.getWidth();
                        lastHeight = view.getHeight();

                        if (listener != null) {
                            listener.onSizeChanged();
                        }
                    }
                }
            }
        };

        attach();
    }

    public void attach() {
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void setRotated(boolean val) {
        rotated = val;
    }

    public void detach() {
        if (view != null && layoutListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}

/*
 * A frame that shows one quiz mode's view at a time.
 */
package com.renvivex.swstclient.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvivex.swstclient.quiz.controller.QuizModeController;
import com.renvivex.swstclient.transport.ToastUtils;

/**
 * The quiz screen's body: shows the view of the mode controller QuizActivity picked.
 */
public class QuizContainerView extends FrameLayout {

    public QuizContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(QuizModeController controller) {
        // Clears the previous mode's view first so that switching modes never stacks two views.
        // The controller inflates its view against this container.
        removeAllViews();
        addView(controller.createView(this));
    }

    public void showToast(String text) {
        // The toast uses this view's context.
        ToastUtils.show(getContext(), text);
    }
}

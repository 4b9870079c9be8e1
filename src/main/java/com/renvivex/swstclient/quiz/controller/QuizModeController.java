package com.renvivex.swstclient.quiz.controller;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.QuizController;
import com.renvivex.swstclient.activity.QuizActivity;

/**
 * One quiz mode's part of QuizActivity: its view, and what it does when the display starts the
 * mode (103) or sends its student list (107). Answers go to QuizController, which sends them.
 */
public abstract class QuizModeController {

    protected final Activity activity;
    /** The display's mode this screen was opened for; answers carry it back. */
    protected final int mode;

    protected QuizModeController(Activity activity) {
        this.activity = activity;
        mode = activity.getIntent().getIntExtra(QuizActivity.MODE_KEY, 1);
    }

    /** The view QuizContainerView shows. */
    public abstract View createView(ViewGroup parent);

    public abstract void start();

    public abstract void setStudents(String[] students);

    /** Called when the screen closes; a mode holding nothing beyond its views has nothing to free. */
    public void release() {
    }

    protected void submitAnswer(int index, String answer) {
        EventBus.getInstance().post(new EventMessage(QuizController.submitAnswer), mode, index, answer);
    }

    /** Goes through QuizController's toast action, which the screen shows. */
    protected void showToast(int resId) {
        EventBus.getInstance().post(new EventMessage(QuizController.toast), activity.getString(resId));
    }

    /** A tappable row of list: an answer item or a student. */
    protected TextView addItem(LinearLayout list, String text, int padding, int margin, int spacing,
            float textSizePx) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(activity.getResources().getColor(R.color.black));
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        item.setPadding(padding, padding, padding, padding);
        item.setBackgroundColor(activity.getResources().getColor(R.color.quiz_item_normal));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, list.getChildCount() == 0 ? 0 : spacing, margin, 0);
        list.addView(item, params);
        return item;
    }
}

/*
 * Shows the display's student list as tappable rows and sends a single vote. setStudents rebuilds
 * the rows each time it is called, and each row's click passes its position and name to vote,
 * which locks every row, marks the chosen one and hands both to submitAnswer. createView must run
 * before start or setStudents, since they use the views it finds.
 */
package com.renvivex.swstclient.quiz.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * Vote: the display's student list (107) becomes the choices; a tap votes for that student.
 */
public class VoteQuizController extends QuizModeController {

    private TextView hintView;
    private LinearLayout listView;

    public VoteQuizController(Activity activity) {
        super(activity);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.quiz_vote, parent, false);
        hintView = (TextView) view.findViewById(R.id.quiz_vote_hint);
        listView = (LinearLayout) view.findViewById(R.id.quiz_vote_list);
        return view;
    }

    /** A vote opens with its student list. */
    @Override
    public void start() {
    }

    @Override
    public void setStudents(String[] students) {
        // Clearing first keeps a repeated list from being added after the old rows; it also gives
        // the first new row no top spacing, because addItem checks the child count.
        listView.removeAllViews();
        hintView.setText(R.string.quiz_vote_hint);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.quize_single_choice_padding);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.quize_single_choice_margin);
        int spacing = activity.getResources().getDimensionPixelSize(R.dimen.quize_spacing_size);
        float textSize = activity.getResources().getDimensionPixelSize(R.dimen.select_item_text_size);
        for (int i = 0; i < students.length; i++) {
            // Because rows are added in order after the clear, index is also the row's child
            // position in listView.
            final int index = i;
            final String student = students[i];
            addItem(listView, student, padding, margin, spacing, textSize).setOnClickListener(v -> vote(index, student));
        }
    }

    private void vote(int index, String student) {
        // A disabled row no longer calls its click listener, so each list takes only one vote
        // until setStudents builds it again.
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setEnabled(false);
        }
        // getChildAt(index) relies on listView holding only the rows setStudents added, in the
        // same order.
        listView.getChildAt(index).setBackgroundColor(activity.getResources().getColor(R.color.quiz_item_selected));
        hintView.setText(R.string.answer_selected);
        submitAnswer(index, student);
    }
}

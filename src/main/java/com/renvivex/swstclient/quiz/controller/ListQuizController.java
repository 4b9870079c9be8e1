/*
 * createView fills icon, title and hint from the QuestionType and builds one tappable row for each
 * offered item. The type decides whether taps toggle a selection that the submit button sends or
 * send the tapped index at once. submit enforces the minimum answer count and passes the first
 * index and the type's formatted answer to submitAnswer. It then disables every row and the button
 * and shows the selected hint. createView must run before taps or setStudents, because they use
 * the views it stores.
 */
package com.renvivex.swstclient.quiz.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.model.question.QuestionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Single choice, multiple choice, true/false and score: a list of items laid out and answered by
 * the rules of its QuestionType.
 */
public class ListQuizController extends QuizModeController {

    private final QuestionType questionType;
    private String[] items;
    /** Newest first, so the types that read only the first index get the latest choice. */
    private final List<Integer> chosen = new ArrayList<>();
    private final List<TextView> itemViews = new ArrayList<>();
    private TextView hintView;
    private TextView studentsView;
    private View submitButton;

    public ListQuizController(Activity activity, QuestionType questionType) {
        super(activity);
        this.questionType = questionType;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.quiz_list, parent, false);
        ((ImageView) view.findViewById(R.id.quiz_icon)).setImageResource(questionType.getIconRes());
        ((TextView) view.findViewById(R.id.quiz_question_title)).setText(questionType.getTitleRes());
        hintView = (TextView) view.findViewById(R.id.quiz_hint);
        hintView.setText(questionType.getQuestionHint());
        studentsView = (TextView) view.findViewById(R.id.quiz_students);
        String[] all = activity.getResources().getStringArray(questionType.getItemsRes());
        // The display's count is how many of the items this question offers.
        int count = questionType.getType();
        // With four items in the array, a count of 2 keeps the first two, while a count of 0 or 4
        // or more keeps all four.
        items = Arrays.copyOf(all, count > 0 && count < all.length ? count : all.length);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.quiz_items);
        for (int i = 0; i < items.length; i++) {
            // Each row's listener captures its own index.
            final int index = i;
            TextView item = addItem(list, items[i], questionType.getChoicePadding(),
                    questionType.getChoiceMargin(), questionType.getSpacingSize(), questionType.getTextSize());
            item.setOnClickListener(v -> onItemClick(index));
            itemViews.add(item);
        }
        submitButton = view.findViewById(R.id.quiz_submit);
        if (questionType.isSelectable()) {
            submitButton.setOnClickListener(v -> submit(chosen));
        } else {
            // A tap on an item sends it at once.
            submitButton.setVisibility(View.GONE);
        }
        return view;
    }

    private void onItemClick(int index) {
        if (!questionType.isSelectable()) {
            submit(Collections.singletonList(index));
            return;
        }
        // The cast picks remove(Object) rather than remove by position. A chosen index is
        // deselected. Otherwise the index goes first, and the oldest choice is dropped past the
        // maximum: with a maximum of 1, [2] and a tap on 3 give [3, 2] and then [3].
        if (!chosen.remove((Integer) index)) {
            chosen.add(0, index);
            if (chosen.size() > questionType.getMaxAnswerCount()) {
                chosen.remove(chosen.size() - 1);
            }
        }
        // Repaints every row, because one tap can both add a choice and drop another.
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.get(i).setBackgroundColor(activity.getResources().getColor(
                    chosen.contains(i) ? R.color.quiz_item_selected : R.color.quiz_item_normal));
        }
    }

    private void submit(List<Integer> indexes) {
        // A direct tap passes a single index, so it is refused only when the minimum is above one.
        if (indexes.size() < questionType.getMinAnswerCount()) {
            showToast(questionType.getEmptyHint());
            return;
        }
        // A type that needs no answer sends its default one.
        List<Integer> answer = indexes.isEmpty()
                ? Collections.singletonList(questionType.getDefaultAnswerIndex()) : indexes;
        // The first index is the newest choice.
        submitAnswer(answer.get(0), questionType.formatAnswer(items, answer));
        for (TextView item : itemViews) {
            item.setEnabled(false);
        }
        submitButton.setEnabled(false);
        hintView.setText(questionType.getSelectedHint());
    }

    /** A list question is open as soon as it shows. */
    @Override
    public void start() {
    }

    @Override
    public void setStudents(String[] students) {
        // Lists the names separated by ", " in the order given.
        studentsView.setText(activity.getString(R.string.quiz_students, TextUtils.join(", ", students)));
    }
}

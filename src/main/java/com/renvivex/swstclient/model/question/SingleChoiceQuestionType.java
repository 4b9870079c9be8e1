/*
 * Describes a single-choice question that uses the same item array as multiple choice, with a
 * minimum count of 0, a maximum of 2 and a default index of 0.
 */
package com.renvivex.swstclient.model.question;

import com.renvivex.easiair.client.R;

import java.util.List;

public class SingleChoiceQuestionType extends QuestionType {
    public SingleChoiceQuestionType(int type) {
        super(type);
    }

    @Override
    public int getIconRes() {
        return R.drawable.icon_single_selection;
    }

    @Override
    public int getTitleRes() {
        return R.string.single_choice_question;
    }

    @Override
    public int getItemsRes() {
        return R.array.selected_items;
    }

    @Override
    public int getMinAnswerCount() {
        return 0;
    }

    @Override
    public int getMaxAnswerCount() {
        return 2;
    }

    @Override
    public int getDefaultAnswerIndex() {
        return 0;
    }

    @Override
    public String getTypeKey() {
        return "single_choice";
    }

    /**
     * Answers with the text at the first selected index and ignores any others. For example, items
     * {"A","B"} with indexes [1] give "B".
     */
    @Override
    public String formatAnswer(String[] items, List<Integer> indexes) {
        return items[indexes.get(0)];
    }
}

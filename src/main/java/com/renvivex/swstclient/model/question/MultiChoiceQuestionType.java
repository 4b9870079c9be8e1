/*
 * Describes a multiple-choice question that uses the same item array as single choice and builds
 * its answer by joining the chosen items.
 */
package com.renvivex.swstclient.model.question;

import com.renvivex.easiair.client.R;

import java.util.List;

public class MultiChoiceQuestionType extends QuestionType {
    public MultiChoiceQuestionType(int type) {
        super(type);
    }

    @Override
    public int getIconRes() {
        return R.drawable.icon_multi_selection;
    }

    @Override
    public int getTitleRes() {
        return R.string.multi_choice_question;
    }

    @Override
    public int getItemsRes() {
        return R.array.selected_items;
    }

    @Override
    public int getMinAnswerCount() {
        return 1;
    }

    @Override
    public int getMaxAnswerCount() {
        return 2;
    }

    @Override
    public int getDefaultAnswerIndex() {
        return 1;
    }

    @Override
    public String getTypeKey() {
        return "multi_choice";
    }

    /**
     * Concatenates the chosen item strings with no separator, in the order the indexes are given.
     * For example, items {"A","B","C"} with indexes [2,0] give "CA", and an empty list gives an
     * empty string.
     */
    @Override
    public String formatAnswer(String[] items, List<Integer> indexes) {
        StringBuilder builder = new StringBuilder();
        for (Integer index : indexes) {
            builder.append(items[index]);
        }
        return builder.toString();
    }
}

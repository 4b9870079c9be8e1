/*
 * Describes a true-or-false question: its icon, title and item-list resources, its answer-count
 * limits and default index, and how a selected index becomes the submitted answer.
 */
package com.renvivex.swstclient.model.question;

import com.renvivex.easiair.client.R;

import java.util.List;

public class JudgeQuestionType extends QuestionType {
    public JudgeQuestionType(int type) {
        super(type);
    }

    @Override
    public int getIconRes() {
        return R.drawable.icon_judge;
    }

    @Override
    public int getTitleRes() {
        return R.string.true_or_false_question;
    }

    @Override
    public int getItemsRes() {
        return R.array.judge_items;
    }

    @Override
    public int getMinAnswerCount() {
        return 0;
    }

    @Override
    public int getMaxAnswerCount() {
        return 1;
    }

    @Override
    public int getDefaultAnswerIndex() {
        return 2;
    }

    @Override
    public String getTypeKey() {
        return "true_or_false";
    }

    /**
     * Only the first selected index counts: index 0 yields "1" and any other index yields "0". An
     * empty list makes get(0) throw.
     */
    @Override
    public String formatAnswer(String[] items, List<Integer> indexes) {
        // the first item stands for "true"
        return indexes.get(0) == 0 ? "1" : "0";
    }
}

/*
 * Describes a score-style evaluation question. It overrides every layout size and hint of the base
 * class with score-specific resources and reports that its items are not selectable. Its answer is
 * the text of the first chosen item.
 */
package com.renvivex.swstclient.model.question;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;

import java.util.List;

public class ScoreQuestionType extends QuestionType {

    public ScoreQuestionType(int type) {
        super(type);
    }

    /**
     * Like the base class, each size below is looked up from resources on every call, only with
     * score dimensions.
     */
    @Override
    public int getSpacingSize() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_score_spacing);
    }

    @Override
    public int getChoicePadding() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_score_padding);
    }

    @Override
    public int getChoiceMargin() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_score_margin);
    }

    @Override
    public float getTextSize() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_score_item_text_size);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getSelectedHint() {
        return R.string.score_selected;
    }

    @Override
    public int getQuestionHint() {
        return R.string.evaluation_hint;
    }

    @Override
    public int getEmptyHint() {
        return R.string.score_empty_hint;
    }

    @Override
    public int getIconRes() {
        return R.drawable.icon_score_selection;
    }

    @Override
    public int getTitleRes() {
        return R.string.subjective_evaluation;
    }

    @Override
    public int getItemsRes() {
        return R.array.score_items;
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

    /**
     * Unlike the other question types here, this one returns no type key, so anything reading the
     * key receives null.
     */
    @Override
    public String getTypeKey() {
        return null;
    }

    /**
     * Only the first index is used. For example, items {"1","2","3"} with indexes [1] give "2",
     * and an empty list makes get(0) throw.
     */
    @Override
    public String formatAnswer(String[] items, List<Integer> indexes) {
        return items[indexes.get(0)];
    }
}

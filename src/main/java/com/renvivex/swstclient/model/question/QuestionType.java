/*
 * Base description of one question kind. Subclasses supply its icon, title, item list,
 * answer-count limits, default index, type key and answer formatting. This class holds the numeric
 * type and gives default layout sizes and hint strings, which subclasses may override. Layout
 * sizes are read from the application's resources on each call, so the application instance must
 * exist before they are used.
 */
package com.renvivex.swstclient.model.question;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;

import java.io.Serializable;
import java.util.List;

public abstract class QuestionType implements Serializable {

    /**
     * Numeric type code fixed at construction and read only through getType.
     */
    private int type;

    public QuestionType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getSpacingSize() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_spacing_size);
    }

    public int getChoicePadding() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_single_choice_padding);
    }

    public int getChoiceMargin() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.quize_single_choice_margin);
    }

    /**
     * The int pixel size from resources is widened to float and not rescaled.
     */
    public float getTextSize() {
        return MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.select_item_text_size);
    }

    public boolean isSelectable() {
        return true;
    }

    public int getSelectedHint() {
        return R.string.answer_selected;
    }

    public int getQuestionHint() {
        return R.string.question_hint;
    }

    public int getEmptyHint() {
        return R.string.answer_empty_hint;
    }

    public abstract int getIconRes();

    public abstract int getTitleRes();

    public abstract int getItemsRes();

    public abstract int getMinAnswerCount();

    public abstract int getMaxAnswerCount();

    public abstract int getDefaultAnswerIndex();

    public abstract String getTypeKey();

    public abstract String formatAnswer(String[] items, List<Integer> indexes);

}

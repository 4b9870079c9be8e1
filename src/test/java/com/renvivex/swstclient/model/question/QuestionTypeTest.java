package com.renvivex.swstclient.model.question;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The answer text each question type sends to the display. */
public class QuestionTypeTest {
    private static final String[] ITEMS = {"A", "B", "C", "D"};

    @Test
    public void singleAndScoreSendTheFirstChosenItem() {
        assertEquals("C", new SingleChoiceQuestionType(4).formatAnswer(ITEMS, Arrays.asList(2, 0)));
        String[] scores = {"1", "2", "3"};
        assertEquals("2", new ScoreQuestionType(3).formatAnswer(scores, Collections.singletonList(1)));
    }

    @Test
    public void multiJoinsTheChosenItemsInOrder() {
        assertEquals("DB", new MultiChoiceQuestionType(4).formatAnswer(ITEMS, Arrays.asList(3, 1)));
    }

    @Test
    public void judgeSendsOneForTheFirstItemAndZeroOtherwise() {
        String[] judge = {"True", "False"};
        assertEquals("1", new JudgeQuestionType(2).formatAnswer(judge, Collections.singletonList(0)));
        assertEquals("0", new JudgeQuestionType(2).formatAnswer(judge, Collections.singletonList(1)));
    }
}

package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.manager.FunctionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A quiz the display stand-in starts on its standard input opens QuizActivity from the main
 * screen; the student's answer reaches the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuizActivityTest {
    private ConnectedApp app;
    private QuizActivity quiz;

    @Before
    public void setUp() throws Exception {
        app = new ConnectedApp().connect();
    }

    @After
    public void tearDown() throws Exception {
        // The quiz screen keeps the main screen from opening another until it finishes.
        if (quiz != null) {
            quiz.finish();
        }
        app.close();
    }

    /** Has the display start the quiz and shows the screen MainActivity opens for it. */
    private QuizActivity start(String command) throws Exception {
        app.command(command);
        Intent[] started = new Intent[1];
        // Other screens the main screen starts (such as the permission ask) are passed over.
        ConnectedApp.await(() -> (started[0] = shadowOf(app.main).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && QuizActivity.class.getName().equals(started[0].getComponent().getClassName()));
        quiz = Robolectric.buildActivity(QuizActivity.class, started[0]).setup().get();
        ConnectedApp.idle();
        return quiz;
    }

    private void awaitAnswer(String... parts) throws Exception {
        ConnectedApp.await(() -> app.logged(parts));
    }

    @Test
    public void multipleChoiceSendsTheChosenItems() throws Exception {
        QuizActivity activity = start("quiz 1 4");
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.quiz_items);
        assertEquals(4, items.getChildCount());

        // Multiple choice needs an answer: sending none only shows the hint.
        activity.findViewById(R.id.quiz_submit).performClick();
        ConnectedApp.await(() -> activity.getString(R.string.answer_empty_hint)
                .equals(ShadowToast.getTextOfLatestToast()));
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        activity.findViewById(R.id.quiz_submit).performClick();

        awaitAnswer("<- 13/5", "mode=1", "index=2", "answer=CA");
    }

    @Test
    public void raceOpensWhenTheDisplayStartsIt() throws Exception {
        QuizActivity activity = start("quiz 3");
        assertFalse(activity.findViewById(R.id.quiz_race_button).isEnabled());

        app.command("race");
        ConnectedApp.await(() -> activity.findViewById(R.id.quiz_race_button).isEnabled());
        activity.findViewById(R.id.quiz_race_button).performClick();

        awaitAnswer("<- 13/5", "mode=3", "index=0", "answer= id=");
    }

    @Test
    public void voteChoosesFromTheDisplaysStudentList() throws Exception {
        QuizActivity activity = start("quiz 4");
        app.command("answers Ann Bob");
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.quiz_vote_list);
        ConnectedApp.await(() -> list.getChildCount() == 2);

        list.getChildAt(1).performClick();

        awaitAnswer("<- 13/5", "mode=4", "index=1", "answer=Bob");
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        QuizActivity activity = start("quiz 0 4");

        app.command("stop");

        ConnectedApp.await(activity::isFinishing);
        assertFalse(FunctionManager.getInstance().isPaused());
    }
}

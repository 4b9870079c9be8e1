package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.framework.event.EventBus;
import com.renvivex.swstclient.action.QuizController;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.manager.FunctionManager;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import stubs.display.DisplayStandIn;
import stubs.display.QuizAnswers;
import stubs.protocol.WireCodec;

/** A quiz the display starts, answered on QuizActivity; the answer reaches the display stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuizActivityTest {
    private final BlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private DisplayStandIn display;

    @Before
    public void setUp() throws Exception {
        display = new DisplayStandIn(0);
        display.on(13, 5, (phone, m) -> answers.add(m));
        display.start();
        EventBus.getInstance().register(QuizController.class);
        CommandClient.getInstance().connect("127.0.0.1", display.getPort());
        waitFor(() -> CommandClient.getInstance().isConnected());
    }

    @After
    public void tearDown() throws Exception {
        CommandClient.getInstance().disconnect();
        EventBus.getInstance().unregister(QuizController.class);
        display.close();
    }

    /** What MainActivity does on the display's start: keep the message, then launch the screen. */
    private QuizActivity open(int mode, int count) throws Exception {
        FunctionManager.getInstance().saveQuizMessage(QuizAnswers.modeMessage(101, mode, count));
        Application app = RuntimeEnvironment.getApplication();
        QuizActivity.launch(app, mode, count);
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Object field(Message message, String name) throws IllegalAccessException {
        for (Field field : WireCodec.fields(message.getClass())) {
            if (field.getName().equals(name)) {
                return field.get(message);
            }
        }
        throw new AssertionError(name);
    }

    private void assertAnswer(int mode, int index, String answer) throws Exception {
        Message sent = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertEquals(mode, field(sent, "mode"));
        assertEquals(index, field(sent, "index"));
        assertEquals(answer, field(sent, "answer"));
    }

    @Test
    public void multipleChoiceSendsTheChosenItems() throws Exception {
        QuizActivity activity = open(1, 4);
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.quiz_items);
        assertEquals(4, items.getChildCount());

        // Multiple choice needs an answer: sending none only shows the hint.
        activity.findViewById(R.id.quiz_submit).performClick();
        waitFor(() -> activity.getString(R.string.answer_empty_hint).equals(ShadowToast.getTextOfLatestToast()));
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        activity.findViewById(R.id.quiz_submit).performClick();

        assertAnswer(1, 2, "CA");
    }

    @Test
    public void raceOpensWhenTheDisplayStartsIt() throws Exception {
        QuizActivity activity = open(3, 0);
        assertFalse(activity.findViewById(R.id.quiz_race_button).isEnabled());

        display.broadcast(QuizAnswers.modeMessage(103, 3, 0));
        waitFor(() -> activity.findViewById(R.id.quiz_race_button).isEnabled());
        activity.findViewById(R.id.quiz_race_button).performClick();

        assertAnswer(3, 0, "");
    }

    @Test
    public void voteChoosesFromTheDisplaysStudentList() throws Exception {
        QuizActivity activity = open(4, 0);
        display.broadcast(QuizAnswers.students(4, new String[] {"Ann", "Bob"}));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.quiz_vote_list);
        waitFor(() -> list.getChildCount() == 2);

        list.getChildAt(1).performClick();

        assertAnswer(4, 1, "Bob");
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        QuizActivity activity = open(0, 4);
        // MainActivity's onExitQuiz: keep the stop, then finish the quiz screen.
        FunctionManager.getInstance().saveQuizMessage(QuizAnswers.modeMessage(102, 0, 0));
        FunctionManager.getInstance().finishQuizActivity();

        assertTrue(activity.isFinishing());
        assertFalse(FunctionManager.getInstance().isPaused());
    }
}

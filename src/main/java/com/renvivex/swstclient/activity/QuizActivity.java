/*
 * Runs a quiz screen whose question type comes from the launch intent: launch pauses
 * FunctionManager and passes mode and count, and onCreate either finishes at once when the pending
 * quiz message is a stop command or builds a QuizModeController for the mode and hands it to
 * QuizContainerView. Race and vote modes then ask for their current state, and onEvent routes
 * start, answer, toast and student-list events to the controller or container, dropping messages
 * whose mode differs from this screen's. finish unpauses FunctionManager and clears its quiz
 * activity reference, and onDestroy releases the controller and unregisters the listeners.
 */
package com.renvivex.swstclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.easiair.protocol.quiz.StuSelectResultMessage;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.action.QuizController;
import com.renvivex.swstclient.manager.FunctionManager;
import com.renvivex.swstclient.model.question.JudgeQuestionType;
import com.renvivex.swstclient.model.question.MultiChoiceQuestionType;
import com.renvivex.swstclient.model.question.ScoreQuestionType;
import com.renvivex.swstclient.model.question.SingleChoiceQuestionType;
import com.renvivex.swstclient.quiz.QuizContainerView;
import com.renvivex.swstclient.quiz.controller.ListQuizController;
import com.renvivex.swstclient.quiz.controller.QuizModeController;
import com.renvivex.swstclient.quiz.controller.RaceQuizController;
import com.renvivex.swstclient.quiz.controller.VoteQuizController;

public class QuizActivity extends BaseFunctionActivity implements EventListener {
    /**
     * Intent extra key for the quiz mode, read in initQuiz.
     */
    public static final String MODE_KEY = "mode";
    private static final String COUNT_KEY = "count";
    private int mode;
    private QuizContainerView quizContainer;
    private QuizModeController quizController;

    public static void launch(Context context, int mode, int count) {
        // Sets the pause flag before the activity starts, so it is already set while the screen is
        // coming up.
        FunctionManager.getInstance().setPaused(true);
        Intent intent = new Intent(context, QuizActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(MODE_KEY, mode);
        intent.putExtra(COUNT_KEY, count);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 102: the pending quiz command is a stop request
        Message pending = FunctionManager.getInstance().takeQuizMessage();
        // The pending message is taken from FunctionManager here, and only command 102 leads to
        // the early finish.
        if (pending != null && pending.getCommandId() == 102) {
            Logger.debug(TAG, "onCreate finish for stop quiz");
            // Finishing here skips layout, listener registration and controller setup.
            FunctionManager.getInstance().setPaused(false);
            finish();
        } else {
            Logger.debug(TAG, "onCreate");
            setContentView(R.layout.activity_quiz);
            registerListeners();
            quizContainer = (QuizContainerView) findViewById(R.id.quiz_container);
            initQuiz(getIntent());
            // Paused again and the activity handed to FunctionManager; finish clears both.
            FunctionManager.getInstance().setPaused(true);
            FunctionManager.getInstance().setQuizActivity(this);
        }
    }

    @Override
    protected boolean usesTopBar() {
        return true;
    }

    @Override
    protected void onBackPressedAction() {
        // DO NOTHING
    }

    private void registerListeners() {
        // The same five actions are passed to unregisterListeners in onDestroy; keep both lists in
        // step.
        registerListener(this, QuizController.startRace, QuizController.responseAnswer,
                QuizController.toast, QuizController.actionGetStartedRace,
                QuizController.actionGetResponseStudentList);
    }

    private void unregisterListeners() {
        unregisterListener(QuizController.startRace, QuizController.responseAnswer,
                QuizController.toast, QuizController.actionGetStartedRace,
                QuizController.actionGetResponseStudentList);
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.title);
    }

    private void initQuiz(Intent intent) {
        // Missing extras fall back to mode 1 and count 1.
        mode = intent.getIntExtra(MODE_KEY, 1);
        int count = intent.getIntExtra(COUNT_KEY, 1);
        switch (mode) {
            // Modes 0, 1, 2 and 5 use the list controller with single choice, multi choice, judge
            // and score question types; 3 is race and 4 is vote.
            case 0://单选
                quizController = new ListQuizController(this, new SingleChoiceQuestionType(count));
                break;
            case 1:
                quizController = new ListQuizController(this, new MultiChoiceQuestionType(count));
                break;
            case 2:
                quizController = new ListQuizController(this, new JudgeQuestionType(count));
                break;
            case 3:
                quizController = new RaceQuizController(this);
                break;
            case 4:
                quizController = new VoteQuizController(this);
                break;
            case 5:
                quizController = new ListQuizController(this, new ScoreQuestionType(count));
                break;
            default:
                Logger.error(TAG, "updateQuizContainer error mode");
                break;
        }
        // An unknown mode leaves the controller null and closes the screen.
        if (quizController == null) {
            finish();
        } else {
            quizContainer.setController(quizController);
            // Race mode asks whether a race has already started, and vote mode asks for the
            // student list that already exists.
            if (mode == 3) {
                postEvent(new EventMessage(QuizController.actionGetStartedRace));
            } else if (mode == 4) {
                postEvent(new EventMessage(QuizController.actionGetResponseStudentList));
            }
        }
    }

    @Override
    public void onEvent(EventMessage eventMessage, Object... args) {
        if (isAction(eventMessage, QuizController.startRace)) {
            handleModeChange((Message) args[0]);
        } else if (isAction(eventMessage, QuizController.responseAnswer)) {
            Logger.error(TAG, "ACTION_RESPONSE_STUDENT_LIST");
            handleStudentResult((Message) args[0]);
        }else if (isAction(eventMessage, QuizController.toast)) {
            quizContainer.showToast((String) args[0]);
        } else if (isAction(eventMessage, QuizController.actionGetStartedRace)) {
            // args[0] is a Boolean saying whether the race is running; false leaves the controller
            // unstarted.
            if ((Boolean)args[0]) {
                quizController.start();
            }
        } else if (isAction(eventMessage, QuizController.actionGetResponseStudentList)) {
            Logger.error(TAG, "ACTION_GET_RESPONSE_STUDENT_LIST");
            // Answer responses and the requested student list both go through the same handler.
            handleStudentResult((Message) args[0]);
        }
    }

    private void handleStudentResult(Message message) {
        if (message != null) {
            StuSelectResultMessage resultMessage = (StuSelectResultMessage) message;
            // Results for another mode are logged and dropped; a null student list is logged
            // rather than passed on.
            if (resultMessage.getMode() == mode) {
                if (resultMessage.getStudents() == null) {
                    Logger.error(TAG, "onStartRace: students is null");
                } else {
                    quizController.setStudents(resultMessage.getStudents());
                }
            } else {
                Logger.error(TAG, "onStartRace: error mode");
            }
        }
    }

    private void handleModeChange(Message message) {
        ModeStateChangeMessage startStopMessage = (ModeStateChangeMessage) message;
        // Starts the controller only when the message's mode matches this screen's mode.
        if (startStopMessage.getMode() == mode) {
            quizController.start();
        } else {
            Logger.error(TAG, "onStartRace: error mode");
        }
    }

    @Override
    public void finish() {
        Logger.debug(TAG, "finish");
        // Clears the pause flag and the activity reference set in launch and onCreate, on the
        // early-finish path as well.
        FunctionManager.getInstance().setPaused(false);
        FunctionManager.getInstance().setQuizActivity(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is null when onCreate took the stop path or the mode was unknown.
        if (quizController != null) {
            quizController.release();
        }
        unregisterListeners();
    }
}

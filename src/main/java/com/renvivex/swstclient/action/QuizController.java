/*
 * Tracks quiz mode state from server messages, relays it as events, and submits the user's answers
 * as protocol group 13 commands. currentMode and currentMessage describe the active mode.
 * raceStarted and lastResponse can be queried by event, so a listener that subscribes late can
 * catch up. When a start arrives while a mode is active, an exit event for the old mode is emitted
 * first.
 */
package com.renvivex.swstclient.action;

import com.renvivex.framework.controller.BaseController;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.easiair.protocol.quiz.ResultSubmitMessage;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.CommandSender;

public class QuizController extends BaseController {

    private static final String prefix = QuizController.class.getName() + '.';
    /**
     * 监听网络回调
     */
    public static final String actionCommand = prefix + "action_command";
    /**
     * 用户答题
     */
    public static final String submitAnswer = prefix + "submit_answer";
    /**
     * 用户加入答题
     */
    public static final String startQuiz = prefix + "start_quiz";
    /**
     * 用户退出答题
     */
    public static final String exitQuiz = prefix + "exit_quiz";

    /**
     * 正在抢答
     */
    public static final String startRace = prefix + "start_race";

    /**
     * 收到已答列表
     */
    public static final String responseAnswer = prefix + "response_answer";

    /**
     * 显示toast
     */
    public static final String toast = prefix + "toast";

    /**
     * 获取是否正在抢答
     */
    public static final String actionGetStartedRace = prefix + "action_get_started_race";

    public static final String actionGetResponseStudentList = prefix + "action_get_response_student_list";

    /**
     * -1 means no mode is active.
     */
    private int currentMode = -1;
    /** The start message of the active mode, sent with the exit a new start causes. */
    private ModeStateChangeMessage currentMessage;
    private boolean raceStarted;
    /**
     * The last message with command id 107; it is reset to null on every start and exit.
     */
    private Message lastResponse;

    public QuizController(EventBus bus) {
        // startQuiz, exitQuiz, startRace and responseAnswer are not in this list; this controller
        // only emits them.
        super(bus, actionCommand, submitAnswer, toast, actionGetStartedRace,
                actionGetResponseStudentList);
    }

    @Override
    public void onAction(EventMessage event, Object... args) {
        if (event != null && event.getAction() != null) {
            if (event.equals(actionCommand)) {
                handleMessage((Message) args[0]);
            } else if (event.equals(submitAnswer)) {
                // Arguments are mode int, index int and answer String; the user id is taken from
                // UserSession.
                sendAnswer((int) args[0], (int) args[1], (String) args[2]);
            } else if (isAction(event, toast)) {
                // The toast event goes out again with its arguments unchanged.
                notifyAction(event, args);
            } else if (isAction(event, actionGetStartedRace)) {
                // Reports true after a command 103 and before the next 101 or 102.
                notifyAction(event, raceStarted);
            } else if (isAction(event, actionGetResponseStudentList)) {
                notifyAction(event, lastResponse);
            }
        }
    }

    private void handleMessage(Message message) {
        // Id 101 starts a mode, 102 exits, 103 starts a race and 107 carries the answered list;
        // any other id is ignored.
        switch (message.getCommandId()) {
            case 101:
                onStartQuiz(message);
                break;
            case 102:
                onExitQuiz((ModeStateChangeMessage) message);
                break;
            case 103:
                onStartRace(message);
                break;
            case 107:
                onResponseAnswer(message);
                break;
            default:
                break;
        }
    }

    private void sendAnswer(int mode, int index, String answer) {
        ResultSubmitMessage message = new ResultSubmitMessage();
        message.setId(UserSession.getInstance().getUserId());
        message.setMode(mode);
        message.setIndex(index);
        message.setAnswer(answer);
        // The sequence number returned by the sender is discarded.
        CommandSender.sendCommandWithSequence((byte) 13, (byte) 5, message);
    }

    private void onResponseAnswer(Message message) {
        lastResponse = message;
        notifyAction(new EventMessage(responseAnswer), message);
    }

    private void onStartRace(Message message) {
        raceStarted = true;
        notifyAction(new EventMessage(startRace), message);
    }

    private void onExitQuiz(ModeStateChangeMessage message) {
        raceStarted = false;
        lastResponse = null;
        notifyAction(new EventMessage(exitQuiz), message);
        // Only currentMode marks whether a mode is active; currentMessage is left as it is.
        currentMode = -1;
    }

    private void onStartQuiz(Message message) {
        raceStarted = false;
        lastResponse = null;
        ModeStateChangeMessage statusMessage = (ModeStateChangeMessage) message;
        // If mode 2 is active and a start for mode 3 arrives, exitQuiz goes out with mode 2's
        // start message, then currentMode becomes 3 and startQuiz is emitted. A repeated start for
        // the same mode also triggers the exit first.
        if (currentMode != -1) {
            onExitQuiz(currentMessage);
        }
        currentMode = statusMessage.getMode();
        currentMessage = statusMessage;
        notifyAction(new EventMessage(startQuiz), message);
    }

}

/*
 * Holds one pending function message, a one-slot buffer each for screen-cast and quiz messages,
 * weak references to the open screen-cast and quiz activities, and busy and paused flags, all in
 * one lazily created instance. saveFunction stores a message, and a later startFunction launches
 * the matching activity from it and then forgets it. The save and take methods pair up per buffer:
 * a save replaces whatever was waiting, and a take removes it, returning null once the slot is
 * empty.
 */
package com.renvivex.swstclient.manager;

import android.app.Activity;
import android.content.Context;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.log.Logger;
import com.renvivex.swstclient.activity.QuizActivity;
import com.renvivex.swstclient.activity.ScreenCastActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.NoSuchElementException;

public class FunctionManager {

    private static final String TAG = "FunctionManager";
    private static volatile FunctionManager instance = null;

    /**
     * Holds at most one entry, a copy carrying only command type and id.
     */
    private ArrayDeque<Message> screenCastBuffer = new ArrayDeque<Message>();

    /**
     * A weak reference does not keep the activity alive; finishScreenCastActivity does nothing
     * once the activity has been collected.
     */
    private WeakReference<Activity> screenCastActivityRef;

    private ArrayDeque<Message> quizBuffer = new ArrayDeque<Message>();

    private WeakReference<Activity> quizActivityRef;
    
    private boolean busy;
    private boolean paused;

    /**
     * Set by saveFunction and cleared by startFunction after its switch, whatever the command
     * type.
     */
    private Message savedMessage;

    private FunctionManager() {
    }

    public static FunctionManager getInstance() {
        if (instance == null) {
            synchronized (FunctionManager.class) {
                if (instance == null) {
                    instance = new FunctionManager();
                }
            }
        }
        return instance;
    }

    /** 保存功能。 */
    public void saveFunction(Message message) {
        Logger.debug(TAG, "saveFunction: " + message);
        savedMessage = message;
    }

    public void saveScreenCastMessage(Message message) {
        Logger.debug(TAG, "saveScreenCastMessage: " + screenCastBuffer.size());
        // 只允许缓存一个
        screenCastBuffer.clear();
        // Only command type and id are copied, so the taken message carries none of the original's
        // other fields.
        Message item = new Message();
        item.setCommandType(message.getCommandType());
        item.setCommandId(message.getCommandId());
        screenCastBuffer.add(item);
    }

    public void saveQuizMessage(Message message) {
        Logger.debug(TAG, "saveQuizMessage: " + quizBuffer.size());
        // 只允许缓存一个
        quizBuffer.clear();
        // Stores the message object itself, unlike the screen-cast buffer.
        quizBuffer.add(message);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** 开启功能。 */
    public void startFunction(Context context) {
        Logger.debug(TAG, "startFunction");
        if (savedMessage == null) {
            Logger.debug(TAG, "startFunction return");
            return;
        }

        // Type 13 needs a ModeStateChangeMessage or the casts throw. Type 15 opens the screen-cast
        // screen, and any other type launches nothing.
        switch (savedMessage.getCommandType()) {
            case 13:
                Logger.debug(TAG, "startFunction COMMAND_TYPE_QUIZ");
                QuizActivity.launch(context, ((ModeStateChangeMessage) savedMessage).getMode(),
                    ((ModeStateChangeMessage) savedMessage).getCount());
                break;
            case 15:
                Logger.debug(TAG, "startFunction COMMAND_TYPE_SCREEN_BROADCAST");
                ScreenCastActivity.start(context);
                break;
            default:
                break;
        }
        // Cleared for every type, so one saved message starts at most one activity.
        savedMessage = null;

    }

    public Message takeScreenCastMessage() {
        Message message = null;
        try {
            // removeLast on an empty deque throws NoSuchElementException, which is caught here so
            // an empty buffer yields null.
            message = screenCastBuffer.removeLast();
        } catch (NoSuchElementException e) {
            Logger.error(TAG, "removeMessageFromBuffer not more message in SCast buffer");
        }
        return message;
    }

    public void setScreenCastActivity(Activity activity) {
        if (activity != null) {
            screenCastActivityRef = new WeakReference<Activity>(activity);
        } else {
            screenCastActivityRef = null;
        }
    }

    public void finishScreenCastActivity() {
        // Finishes and clears only while the activity is still referenced; otherwise the reference
        // is left as it is.
        if (screenCastActivityRef != null && screenCastActivityRef.get() != null) {
            screenCastActivityRef.get().finish();
            screenCastActivityRef = null;
        }
    }

    public void setQuizActivity(Activity activity) {
        if (activity != null) {
            quizActivityRef = new WeakReference<Activity>(activity);
        } else {
            quizActivityRef = null;
        }
    }

    public void finishQuizActivity() {
        if (quizActivityRef != null && quizActivityRef.get() != null) {
            quizActivityRef.get().finish();
            quizActivityRef = null;
        }
    }

    public Message takeQuizMessage() {
        Message message = null;
        try {
            message = quizBuffer.removeLast();
        } catch (NoSuchElementException e) {
            Logger.error(TAG, "removeMessageFromBuffer not more message in Quiz buffer");
        }
        return message;
    }
}

package stubs.display;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.quiz.ModeStateChangeMessage;
import com.renvivex.easiair.protocol.quiz.StuSelectResultMessage;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.protocol.WireCodec;

/**
 * The display's quiz part (stands in for the classroom display's quiz): on standard input it starts
 * a quiz, starts a race, sends the answer list and stops the quiz; it logs each answer (13/5) a
 * phone sends. Modes: 0 single, 1 multiple, 2 true/false, 3 race, 4 vote, 5 score.
 */
public final class QuizAnswers {

    private QuizAnswers() {
    }

    static void install(DisplayStandIn d) {
        // The mode of the last quiz started, which stop and answers refer to.
        int[] current = {0};
        d.on(13, 5, (phone, m) -> System.out.println("quiz answer: " + DisplayStandIn.describe(m)));
        d.commands.put("quiz", words -> {
            current[0] = Integer.parseInt(words[1]);
            return modeMessage(101, current[0], words.length > 2 ? Integer.parseInt(words[2]) : 4);
        });
        d.commands.put("race", words -> modeMessage(103, 3, 0));
        d.commands.put("answers", words -> students(current[0], Arrays.copyOfRange(words, 1, words.length)));
        d.commands.put("stop", words -> modeMessage(102, current[0], 0));
    }

    /** 13/101 start, 13/102 stop or 13/103 race, with the quiz mode and its item count. */
    public static ModeStateChangeMessage modeMessage(int id, int mode, int count) throws Exception {
        ModeStateChangeMessage message = DisplayStandIn.header(new ModeStateChangeMessage(), 13, id, 0);
        set(message, "mode", mode);
        set(message, "count", count);
        return message;
    }

    /** 13/107: the students of a mode (who raced first, or whom to vote for). */
    public static StuSelectResultMessage students(int mode, String[] students) throws Exception {
        StuSelectResultMessage message = DisplayStandIn.header(new StuSelectResultMessage(), 13, 107, 0);
        set(message, "mode", mode);
        set(message, "students", students);
        return message;
    }

    private static void set(Message message, String name, Object value) throws IllegalAccessException {
        for (Field field : WireCodec.fields(message.getClass())) {
            if (field.getName().equals(name)) {
                field.set(message, value);
            }
        }
    }
}

/*
 * Wires a KeyboardAdapter to a ClientController and a code display the same way for each mode. It
 * types by clicking adapter cells and reads the display cell by cell. Completed codes are
 * collected through the password listener, so each test checks both what the display shows and
 * what was handed on.
 */
package com.renvivex.swstclient.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.swstclient.adapter.KeyboardAdapter;
import com.renvivex.swstclient.view.ConnectPasswordDisplayView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connect-code keypad: digits fill the code display, delete takes one back, a full code is handed on. */
@RunWith(RobolectricTestRunner.class)
public class ClientControllerTest {

    /**
     * Every code the controller reports as complete, in order.
     */
    private final List<String> codes = new ArrayList<>();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final GridView keys = new GridView(activity);
    private final KeyboardAdapter adapter = new KeyboardAdapter(activity);
    private final ConnectPasswordDisplayView display = new ConnectPasswordDisplayView(activity);
    /**
     * These fields are built afresh for each test, since JUnit makes a new instance for every test
     * method.
     */
    private final ClientController controller = new ClientController(display);

    /**
     * Mode and code length must agree across display, adapter and controller: nine keys in
     * advanced mode, six otherwise.
     */
    private void setUp(boolean advanced) {
        activity.setContentView(display);
        display.setAdvanced(advanced);
        adapter.setAdvancedMode(advanced);
        adapter.setController(controller);
        controller.setAdvancedMode(advanced);
        controller.setPasswordLength(advanced ? 9 : 6);
        controller.setPasswordListener(new ClientController.PasswordListener() {
            @Override
            public void onPasswordChanged() {
            }

            @Override
            public void onPasswordComplete(String password) {
                codes.add(password);
            }
        });
    }

    /** Clicks the key labelled with each character, "<" being delete. */
    private void type(String keysTyped) {
        // The last adapter position is taken as the delete key and is never cast to TextView.
        // Every other cell is matched by its label. For "12<", cells labelled 1 and 2 are clicked,
        // then the last position. A character with no matching cell is skipped silently.
        for (char key : keysTyped.toCharArray()) {
            for (int position = 0; position < adapter.getCount(); position++) {
                TextView cell = position == adapter.getCount() - 1 ? null
                        : (TextView) adapter.getView(position, null, keys);
                if (key == '<' ? cell == null : cell != null && cell.getText().toString().equals(String.valueOf(key))) {
                    // A fresh view is fetched for the click because cell is null for the delete
                    // key.
                    adapter.getView(position, null, keys).performClick();
                    break;
                }
            }
        }
    }

    /**
     * Concatenates the display's cell texts, so empty cells add nothing. After typing 1, 2, 8,
     * delete, 3, the three filled cells read 123.
     */
    private String shown() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < display.getAdapter().getCount(); i++) {
            text.append(((TextView) display.getAdapter().getView(i, null, display)).getText());
        }
        return text.toString();
    }

    @Test
    public void sixDigitsMakeTheCodeAndDeleteTakesOneBack() {
        setUp(false);

        // The delete removes the 8, and the 3 takes its place.
        type("128<3");
        assertEquals("123", shown());
        type("456");

        assertEquals(List.of("123456"), codes);
        // After the sixth digit the code is handed on and the display empties.
        assertEquals("", shown());
    }

    @Test
    public void advancedModeTakesNineKeys() {
        setUp(true);

        type("12345678");
        // Eight keys are one short of the nine set for advanced mode, so nothing is reported yet.
        assertEquals(0, codes.size());
        type("9");

        assertEquals(List.of("123456789"), codes);
    }
}

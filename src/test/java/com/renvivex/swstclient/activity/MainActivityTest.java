/*
 * Robolectric tests of the main screen after sign-in, through a ConnectedApp that gives the screen
 * and its controller, connects to the display, sends display commands and checks its log.
 * keypadShown holds only when CommandClient is not connected and the keypad grid is visible, and
 * tip reads the hint shown over the keypad. tearDown closes the app only if its main screen has
 * not been destroyed yet, because the wake lock test closes it itself.
 */
package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.ConnectedApp;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.view.ConnectBGAnimationView;
import com.renvivex.swstclient.view.controller.ConnectKeyboardView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The main screen after sign-in: the display's code typed on its keypad connects and fills the
 * function grid; a wrong code, the user's disconnect and the display leaving bring the keypad
 * back; another phone's request is shown and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ConnectedApp app;

    @Before
    public void setUp() throws Exception {
        app = new ConnectedApp();
    }

    @After
    public void tearDown() throws Exception {
        // The wake lock test has already closed the app, and closing it twice is not needed.
        if (!app.main.isDestroyed()) {
            app.close();
        }
    }

    /**
     * Both parts are needed: the keypad view alone could still be visible while the client is
     * connected.
     */
    private boolean keypadShown() {
        return !CommandClient.getInstance().isConnected()
                && app.main.findViewById(R.id.connect_keyboard_gridView).getVisibility() == View.VISIBLE;
    }

    private String tip() {
        return ((TextView) app.main.findViewById(R.id.connect_tips_textView)).getText().toString();
    }

    @Test
    public void codeConnectsAndShowsTheGridUntilTheDisplayLeaves() throws Exception {
        app.connect();
        // After connecting, the function grid holds six items.
        assertEquals(6, app.grid().getCount());
        // The display reports itself not activated: its time limit is told.
        ConnectedApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message is the not-activated text with "10" filled in, as the display reports it.
        assertEquals(app.main.getString(R.string.connect_unactived, "10"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The disconnect comes from the display side, and the keypad returns with the broken-link
        // hint.
        app.command("disconnect");
        ConnectedApp.await(() -> keypadShown() && app.main.getString(R.string.connect_breaked).equals(tip()));
    }

    @Test
    public void theAppLeftConnectedKeepsTheCpuAwakeUntilItsMainScreenEnds() throws Exception {
        app.connect();
        // Sent to the background while connected.
        app.mainController.pause().stop();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Ended in the background, as a sign-out does.
        app.close();
        assertFalse(lock.isHeld());
    }

    @Test
    public void wrongCodeShowsItsError() throws Exception {
        ConnectKeyboardView keyboard = app.main.findViewById(R.id.connect_keyboard_gridView);
        // Clicks the view the keypad adapter builds for position 8 six times, which is not the
        // display's code.
        for (int i = 0; i < 6; i++) {
            keyboard.getAdapter().getView(8, null, keyboard).performClick();
        }
        ConnectedApp.await(() -> app.main.getString(R.string.connect_error).equals(tip()));
    }

    @Test
    public void disconnectButtonEndsTheLink() throws Exception {
        app.connect();
        // The control image opens a panel whose disconnect text the test taps next; idle runs the
        // panel's setup first.
        app.main.findViewById(R.id.connect_control_imageView).performClick();
        ConnectedApp.idle();
        app.main.findViewById(R.id.disconnect_textView).performClick();
        ConnectedApp.await(this::keypadShown);
        // The phone's side of the disconnect shows up in the app's log.
        ConnectedApp.await(() -> app.logged("phone disconnected"));
    }

    @Test
    public void keypadBackgroundCollapsesFromAFewPixels() {
        ConnectBGAnimationView background = new ConnectBGAnimationView(app.main);
        View blank = background.findViewById(R.id.blank_view);
        // The blank view gets a 10 px height and a 10×10 layout, so the collapse has a size to
        // start from.
        blank.getLayoutParams().height = 10;
        blank.layout(0, 0, 10, 10);
        background.animateCollapse();
        // Running the main looper one second ahead lets the collapse finish at height 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, blank.getLayoutParams().height);
    }

    @Test
    public void anotherPhonesRequestIsShownAndAnsweredFromTheDeviceList() throws Exception {
        app.connect();
        // The display passes on a request from "Bob", which must raise exactly one notification.
        app.command("request Bob");
        NotificationManager notifications = (NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectedApp.await(() -> shadowOf(notifications).size() == 1);

        app.main.findViewById(R.id.device_imageView).performClick();
        Intent started = shadowOf(app.main).getNextStartedActivity();
        // The device list is built from the intent the main screen started, and populateItems
        // creates its rows so the first one can be reached.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
        ListView listView = list.findViewById(R.id.device_listView);
        shadowOf(listView).populateItems();
        View allow = listView.getChildAt(0).findViewById(R.id.device_allow_button);
        assertNotNull(allow);
        allow.performClick();
        // Allowing the request shows up in the log as "1/1".
        ConnectedApp.await(() -> app.logged("1/1"));
    }
}

package com.renvivex.swstclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.PinController;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.controller.ClientController;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.controller.ConnectKeyboardView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.display.DisplayStandIn;

/**
 * The connect page as the main screen hosts it: the code typed on the keypad connects to the
 * display stand-in and shows the success panel; a wrong code shows connect_error; the display
 * closing the link is reported to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {

    private static final String KEYS = "123456789 0";

    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private DisplayStandIn display;
    private String code;
    private ConnectKeyboardView keyboard;
    private ConnectFragment fragment;

    @Before
    public void setUp() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        ScreenUtils.updateWifiInfo();
        for (int index = 0; display == null; index++) {
            try {
                display = new DisplayStandIn(DisplayStandIn.PORTS[index]);
                code = DisplayStandIn.connectCode(DisplayStandIn.LOCALHOST, index, false);
            } catch (IOException portTaken) {
                // try the next of the four ports
            }
        }
        display.start();
        EventBus.getInstance().register(PinController.class);
        EventBus.getInstance().register(ClientActions.class);

        Activity host = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(host);
        content.setId(R.id.activity_content);
        keyboard = new ConnectKeyboardView(host);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(keyboard, new LinearLayout.LayoutParams(-1,
                host.getResources().getDimensionPixelSize(R.dimen.connect_keyboard_height)));
        host.setContentView(root);
        ClientController.bindKeyboard(keyboard);
        fragment = ConnectFragment.newInstance();
        fragment.setConnectCallback(new ConnectFragment.ConnectCallback() {
            @Override
            public void onConnectBroken(String reason) {
                callbacks.add("broken " + reason);
            }

            @Override
            public void onDisconnectRequested() {
                callbacks.add("disconnect");
            }

            @Override
            public void onConnectSuccess() {
                callbacks.add("success");
            }
        });
        host.getFragmentManager().beginTransaction().add(R.id.activity_content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() throws Exception {
        CommandClient.getInstance().destroy();
        display.close();
        EventBus.getInstance().unregister(ClientActions.class);
        EventBus.getInstance().unregister(PinController.class);
    }

    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            keyboard.getAdapter().getView(KEYS.indexOf(digit), null, keyboard).performClick();
        }
    }

    /** Runs the main looper, keypad animation included, until the page shows the view. */
    private void awaitVisible(int id) throws InterruptedException {
        View view = fragment.getView().findViewById(id);
        for (long end = System.currentTimeMillis() + 5000; view.getVisibility() != View.VISIBLE; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown: " + fragment.getResources().getResourceEntryName(id));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void awaitCallback(String callback) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !callbacks.contains(callback); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback " + callback + ", got " + callbacks);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void typedCodeConnectsAndAClosedLinkIsReported() throws Exception {
        type(code);
        awaitVisible(R.id.connect_success_view);
        awaitCallback("success");

        display.commandLoop(new ByteArrayInputStream("disconnect\n".getBytes()));
        awaitCallback("broken " + fragment.getString(R.string.connect_breaked));
    }

    @Test
    public void wrongCodeShowsTheErrorAndTheKeypadAgain() throws Exception {
        type("999999");
        TextView tips = fragment.getView().findViewById(R.id.connect_tips_textView);
        for (long end = System.currentTimeMillis() + 5000;
             !fragment.getString(R.string.connect_error).equals(tips.getText().toString()); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("tip: " + tips.getText());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.connect_panel_view).getVisibility());
    }
}

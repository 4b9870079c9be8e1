package com.renvivex.swstclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.activity.MainActivity;
import com.renvivex.swstclient.activity.SplashScreenActivity;
import com.renvivex.swstclient.connect.CommandClient;
import com.renvivex.swstclient.model.FunctionItem;
import com.renvivex.swstclient.model.user.event.UserInfoChangedEvent;
import com.renvivex.swstclient.session.UserSession;
import com.renvivex.swstclient.transport.ClickThrottle;
import com.renvivex.swstclient.transport.LoginHelper;
import com.renvivex.swstclient.transport.ScreenUtils;
import com.renvivex.swstclient.view.controller.ConnectKeyboardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.display.DisplayStandIn;

/**
 * The app as a user reaches a function: launched with a stored login, the code of the display
 * stand-in typed on the main screen's keypad, connected, with the function grid shown. Tests of
 * the function screens start from here.
 */
public class ConnectedApp {
    private static final String KEYS = "123456789 0";

    public final DisplayStandIn display;
    public final MainActivity main;
    public final ActivityController<MainActivity> mainController;
    private final String code;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    /** Launches the app signed in and with the display on; call connect() to type its code. */
    public ConnectedApp() throws Exception {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                out.write(b);
            }
        }, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        ScreenUtils.updateWifiInfo();
        // Granted, so the main screen's location request is not the next screen started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A new process starts with no recent click; the test's clock starts again, the field does not.
        Field lastClick = ClickThrottle.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        DisplayStandIn opened = null;
        String openedCode = null;
        for (int index = 0; opened == null; index++) {
            int port = index % DisplayStandIn.PORTS.length;
            try {
                opened = new DisplayStandIn(DisplayStandIn.PORTS[port]);
                openedCode = DisplayStandIn.connectCode(DisplayStandIn.LOCALHOST, port, false);
            } catch (IOException portTaken) {
                // the next of the four ports; when other runs hold all four, wait for one (up to 2 min)
                assertTrue("the display's four ports stay taken", index < 960);
                Thread.sleep(port == DisplayStandIn.PORTS.length - 1 ? 500 : 0);
            }
        }
        display = opened;
        code = openedCode;
        display.start();
        LoginHelper.saveLoginInfo("token", "13800000000", "Ann", 1, "100001", false);
        UserSession.getInstance().update(new UserInfoChangedEvent());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        idle();
    }

    /** Types the display's code on the keypad and waits for the function grid. */
    public ConnectedApp connect() throws Exception {
        ConnectKeyboardView keyboard = main.findViewById(R.id.connect_keyboard_gridView);
        for (char digit : code.toCharArray()) {
            keyboard.getAdapter().getView(KEYS.indexOf(digit), null, keyboard).performClick();
        }
        // The main screen expands the grid 500 ms after connecting and marks its toggle "show".
        await(() -> CommandClient.getInstance().isConnected() && grid() != null && grid().getCount() > 0
                && "show".contentEquals(main.findViewById(R.id.connect_control_imageView).getContentDescription()));
        return this;
    }

    public GridView grid() {
        return main.findViewById(R.id.screen_projection_function_gridView);
    }

    /** Taps the grid's entry of the key and returns the screen it starts. */
    public Intent open(String key) throws Exception {
        GridView grid = grid();
        for (int i = 0; i < grid.getCount(); i++) {
            FunctionItem item = (FunctionItem) grid.getAdapter().getItem(i);
            if (item != null && key.equals(item.getKey())) {
                // Taps closer than 500 ms count as a double tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no grid entry " + key);
    }

    /** Sends a line to the display's standard input, as its operator would. */
    public void command(String line) throws Exception {
        display.commandLoop(new ByteArrayInputStream((line + "\n").getBytes()));
    }

    /** The display's log holds all these parts on one line. */
    public boolean logged(String... parts) {
        String text;
        synchronized (log) {
            text = log.toString();
        }
        for (String line : text.split("\n")) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Ends the app's screens as its exit does: the main screen's finish drops its bus listeners
     * and handlers, which would otherwise outlive the test on the static bus.
     */
    public void close() throws Exception {
        main.finish();
        idle();
        mainController.pause().stop().destroy();
        CommandClient.getInstance().destroy();
        display.close();
        System.setOut(out);
    }
}

package com.renvivex.swstclient.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.action.EventKeys;
import com.renvivex.swstclient.action.PinController;
import com.renvivex.swstclient.activity.DeviceListActivity;
import com.renvivex.swstclient.core.ConnectManager;
import com.renvivex.swstclient.manager.DeviceSessionManager;
import com.renvivex.swstclient.transport.ScreenUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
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
 * The connect code typed on the phone, through PinController and CommandClient, to the display
 * stand-in, and what the link then carries: the display's kind, other phones' requests and their
 * answers, and the display closing the link.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandClientTest {

    private static final Class<?>[] HANDLERS = {PinController.class, ClientActions.class, EventKeys.class};
    private static final String[] ACTIONS = {ClientActions.actionConnectSuccess, ClientActions.ACTION_RECEIVER_TYPE,
            ClientActions.actionActivationState, ClientActions.actionConnectionClosed, EventKeys.ACTION_SHOW_REQUEST,
            EventKeys.ACTION_PROMPT_RESULT, ClientActions.ACTION_GRANT_RESULT};

    private final List<String> heard = new CopyOnWriteArrayList<>();
    private DisplayStandIn display;
    private String code;

    @Before
    public void setUp() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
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
        for (Class<?> handler : HANDLERS) {
            EventBus.getInstance().register(handler);
        }
        EventBus.getInstance().addListener(this, (message, args) -> heard.add(describe(message, args)), ACTIONS);
    }

    @After
    public void tearDown() throws Exception {
        ConnectManager.getInstance().reset();
        CommandClient.getInstance().destroy();
        display.close();
        EventBus.getInstance().removeListener(this, ACTIONS);
        for (Class<?> handler : HANDLERS) {
            EventBus.getInstance().unregister(handler);
        }
    }

    private static String describe(EventMessage message, Object... args) {
        StringBuilder text = new StringBuilder(message.getAction().substring(message.getAction().lastIndexOf('.') + 1));
        for (Object arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }

    /** Runs the main looper until the listener has heard the event, as the screen would. */
    private void await(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !heard.contains(event); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not heard: " + event + ", heard: " + heard);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What ConnectFragment does with the typed code: ask PinController, connect to its answer. */
    private void connect(String typed) {
        EventBus.getInstance().request(new EventMessage(PinController.actionGetPin), (message, args) -> {
            heard.add(describe(message, args));
            if ((int) args[0] == PinController.resultSuccess) {
                CommandClient.getInstance().connect((String) args[1], (int) args[2]);
            }
        }, typed);
    }

    @Test
    public void goodCodeConnectsAndTheDisplayAnnouncesItselfUnactivated() throws Exception {
        connect(code);

        await("action_get_pin 1 127.0.0.1 " + display.getPort());
        await("action_connect_success");
        await("action_receiver_type 1 1");
        await("action_activation_state 0");
        await("action_grant_result true");
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        connect("12345");

        await("action_get_pin 0");
        assertEquals(null, CommandClient.getInstance().getConnectFuture());
    }

    @Test
    public void anotherPhonesRequestIsShownAndAnsweredFromTheDeviceList() throws Exception {
        connect(code);
        await("action_connect_success");
        ConnectManager.getInstance().start();
        display.commandLoop(new ByteArrayInputStream("grant Ann\n".getBytes()));
        for (long end = System.currentTimeMillis() + 5000; DeviceSessionManager.getInstance().getSortedSessions().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("Ann", DeviceSessionManager.getInstance().getSortedSessions().get(0).getName());

        display.commandLoop(new ByteArrayInputStream("request Bob\n".getBytes()));
        await("action_show_request Bob 5 1");
        await("action_prompt_result false");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        ListView listView = list.findViewById(R.id.device_listView);
        shadowOf(listView).populateItems();
        Button allow = listView.getChildAt(0).findViewById(R.id.device_allow_button);
        assertNotNull(allow);
        allow.performClick();

        await("action_prompt_result true");
        shadowOf(listView).populateItems();
        Button stop = listView.getChildAt(0).findViewById(R.id.device_refuse_button);
        assertEquals(list.getString(R.string.device_stop), stop.getText().toString());
    }

    @Test
    public void displayClosingTheLinkIsReported() throws Exception {
        connect(code);
        await("action_connect_success");

        display.commandLoop(new ByteArrayInputStream("disconnect\n".getBytes()));
        await("action_connection_closed");
    }
}

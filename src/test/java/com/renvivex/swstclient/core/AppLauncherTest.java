/*
 * Starts AppLauncher, sends Wi-Fi state broadcasts through the application, and records the first
 * argument of each actionNetworkChanged event. Two disconnects in a row followed by a connect must
 * yield exactly false then true, so a repeated state posts nothing.
 */
package com.renvivex.swstclient.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.renvivex.framework.event.EventBus;
import com.renvivex.swstclient.action.ClientActions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Wi-Fi coming and going reaches the connect page as actionNetworkChanged, once per change. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    /**
     * The connected flag follows the state, and the info rides as the network-info extra of a
     * Wi-Fi network-state-changed broadcast.
     */
    private static void wifi(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                state == NetworkInfo.State.CONNECTED, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void wifiChangesArePostedOncePerChange() throws Exception {
        List<Object> heard = new CopyOnWriteArrayList<>();
        EventBus.getInstance().register(ClientActions.class);
        EventBus.getInstance().addListener(this, (message, args) -> heard.add(args[0]), ClientActions.actionNetworkChanged);
        // The listener is added before the launcher starts, so any event posted while starting is
        // heard too.
        AppLauncher.getInstance().start(false, false);

        wifi(NetworkInfo.State.DISCONNECTED);
        // The repeated disconnect is the duplicate that must not post a second false.
        wifi(NetworkInfo.State.DISCONNECTED);
        wifi(NetworkInfo.State.CONNECTED);
        // The loop stops at two events or after five seconds, idling the main looper between
        // sleeps so queued broadcasts and event delivery run.
        for (long end = System.currentTimeMillis() + 5000; heard.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of(false, true), heard);
    }
}

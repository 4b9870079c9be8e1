package com.renvivex.swstclient.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.ClientActions;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.network.NetworkStateReceiver;
import com.renvivex.swstclient.transport.ScreenUtils;

/**
 * Starts what the main screen needs for the whole process: the Wi-Fi state receiver, whose
 * changes reach the connect page as ClientActions.actionNetworkChanged.
 */
public class AppLauncher {

    private static volatile AppLauncher instance;

    private NetworkStateReceiver networkReceiver;

    private AppLauncher() {
    }

    public static AppLauncher getInstance() {
        if (instance == null) {
            synchronized (AppLauncher.class) {
                if (instance == null) {
                    instance = new AppLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the receiver once per process; restart registers it anew, postState also reports
     * the current network state at once.
     */
    public synchronized void start(boolean restart, boolean postState) {
        Context context = MyApplication.getContext();
        if (networkReceiver != null) {
            if (!restart) {
                return;
            }
            context.unregisterReceiver(networkReceiver);
        }
        networkReceiver = new NetworkStateReceiver();
        networkReceiver.setListener(new NetworkStateReceiver.NetworkStateListener() {
            @Override
            public void onNetworkChanged(boolean isAvailable) {
                postNetworkState(isAvailable);
            }
        });
        context.registerReceiver(networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        if (postState) {
            postNetworkState(ScreenUtils.isNetworkAvailable(context));
        }
    }

    private void postNetworkState(boolean isAvailable) {
        EventBus.getInstance().post(new EventMessage(ClientActions.actionNetworkChanged), isAvailable);
    }
}

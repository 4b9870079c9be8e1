/*
 * Listens for Wi-Fi network state broadcasts and reports to one listener whether the network is
 * available. Two flags remember which side was last reported, and both start true, so the first
 * connected or disconnected broadcast is always reported.
 */
package com.renvivex.swstclient.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStateReceiver extends BroadcastReceiver {

    private NetworkStateListener listener;
    private boolean wasDisconnected = true;
    private boolean wasConnected = true;

    public void setListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    private void notifyListener(boolean isAvailable) {
        if (listener != null) {
            listener.onNetworkChanged(isAvailable);
        }
    }

    // notifies only once per change between connected and disconnected
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other states, such as connecting, change neither flag and notify
        // nothing.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // For example, after a connected broadcast, a disconnected one notifies false and
            // clears wasConnected. A second disconnected one then notifies nothing until a
            // connected one arrives.
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                wasDisconnected = true;
                if (wasConnected) {
                    notifyListener(false);
                    wasConnected = false;
                }
            } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                wasConnected = true;
                if (wasDisconnected) {
                    notifyListener(true);
                    wasDisconnected = false;
                }
            }
        }
    }

    public interface NetworkStateListener {
        void onNetworkChanged(boolean isAvailable);
    }
}

/*
 * Stand-in for the maker's Venom relay library (com.renvivex.venom), which is not available: the
 * observer of a relay client's connection.
 */
package com.renvivex.venom;

public interface IVenomClientObserver {
    void onConnectStateCallback(boolean connected);
}

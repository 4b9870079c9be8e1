/*
 * Single-method callback; implementers decide what finishScreen does.
 */
package com.renvivex.swstclient.callback;

public interface Finishable {
    void finishScreen();
}

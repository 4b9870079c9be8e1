/*
 * Single-method callback that receives one untyped result object.
 */
package com.renvivex.swstclient.callback;

public interface ResultListener {
    void onResult(Object result);
}

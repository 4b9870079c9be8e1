/*
 * Declares one no-argument refresh method for implementers to define.
 */
package com.renvivex.swstclient.listener;

public interface Refreshable {
    void refresh();
}

package com.renvivex.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans log messages out to a process-wide list of listeners, which is created on the first add and
 * dropped by clear. dispatch does nothing until a listener has been added.
 */
public class LogDispatcher {

  /**
   * Duplicates are kept, so a listener added twice gets each message twice, and one removeListener
   * drops only one copy.
   */
  private static List<LogListener> listeners;

  public static void addListener(LogListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }

    listeners.add(listener);
  }

  public static void removeListener(LogListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  public static void dispatch(String tag, String message) {
    if (listeners == null) {
      return;
    }

    if (listeners.size() == 0) {
      return;
    }

    for (LogListener listener : listeners) {
      listener.onMessage(tag, message);
    }
  }

  public static void clear() {
    if (listeners != null) {
      listeners.clear();
    }
    listeners = null;
  }

  public static interface LogListener {
    void onMessage(String tag, String message);
  }
}

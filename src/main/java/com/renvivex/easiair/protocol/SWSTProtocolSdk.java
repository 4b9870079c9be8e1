/*
 * Bridges to a native protocol library that is loaded when the class initializes. It splits a
 * stream's bytes into Message frames, encodes a Message back into bytes, and releases a stream by
 * id.
 */
package com.renvivex.easiair.protocol;

import android.util.Log;

import com.renvivex.log.Logger;

public class SWSTProtocolSdk {
  static {
    System.loadLibrary("protocol");
  }

  public static native Message[] bufferToFrame(String streamId, byte[] bytes);

  public static native byte[] frameToBuffer(Message message);

  public static native void release(String streamId);

  public static void printLog(int level, String log) {
    // The level number is prepended with no separator, e.g. 3 and "abc" give "3abc"; levels below
    // Log.DEBUG are written to the file logger as assert entries.
    log = level + log;

    if (level < Log.DEBUG) {
      Logger.assertLog(TAG, log );
      return;
    }

    Log.d(TAG, log);
  }

  private static final String TAG = "SWSTProtocolSdk";
}

/*
 * A base message type that keeps the Bundle given to the package-private constructor. The public
 * constructor leaves that Bundle null.
 */
package com.renvivex.library.authlogin;

import android.os.Bundle;

public class AuthMessage {
  private static boolean DEBUG;
  private static String LIBRARY_PACKAGE_NAME = "com.renvivex.library.authlogin";
  private static String BUILD_TYPE = "release";
  private static String FLAVOR = "";
  private static int VERSION_CODE = -1;
  private static String VERSION_NAME = "";
  private Bundle bundle;

  public AuthMessage() {
  }

  AuthMessage(Bundle bundle) {
    this.bundle = bundle;
  }
}

/*
 * Holds one integer resource id, StringResources.app_name, as a constant.
 */
package com.renvivex.library.authlogin;

public final class AuthResources {

  public static final class StringResources {

    public static final int app_name = 2131624084;
  }
}

package com.renvivex.swstclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvivex.easiair.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normalGeneral";
  public static final int VERSION_CODE = 66;
  public static final String VERSION_NAME = "1.1.4.2813";
  public static final String FLAVOR_TYPE = "normal";
  public static final String FLAVOR_CHANNEL = "general";
  public static final String BUILD_DATE = "2019-11-20";
  public static final String GIT_HASH = "689275f1";
}

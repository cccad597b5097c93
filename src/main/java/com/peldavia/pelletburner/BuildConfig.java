/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.peldavia.pelletburner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.peldavia.pelletburner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1757;
  public static final String VERSION_NAME = "1.757";
}

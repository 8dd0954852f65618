/*
 * Build-time constants for this package: application id, debug build type, empty flavor and
 * version name.
 */
package com.mitetor;

public final class SdkConfig {
  public static final String APPLICATION_ID = "com.mitetor";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.2.4";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}

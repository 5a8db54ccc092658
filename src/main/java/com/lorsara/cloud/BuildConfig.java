package com.lorsara.cloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean( "false" );
  public static final String APPLICATION_ID = "com.fujitsu.MESSHUDrive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EnStorage";
  public static final int VERSION_CODE = 1810241;
  public static final String VERSION_NAME = "1.3";
}

package com.dallatix.updater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "albatross";
  public static final String APPLICATION_ID = "com.handheldgroup.ota.albatross";
  public static final String LOCAL_OTA_PATH = "/data/data/com.handheldgroup.ota.albatross/";
  public static final String DEVICE_PROP_KEY = "ro.product.device";
  public static final String INCREMENTAL_PROP_KEY_M = null;
  public static final String INCREMENTAL_PROP_KEY_N = null;
  public static final String INCREMENTAL_PROP_KEY_O = null;
  public static final String INCREMENTAL_PROP_KEY_L = "ro.build.display.id";
  public static final String GIT_HASH = "d5e4d94";
  public static final boolean CHECK_BUILD_TYPE = false;
  public static final boolean CHECK_UNCRYPT = false;
  public static final boolean CHECK_USB_MEDIA = false;
  public static final int VERSION_CODE = 3091599;
  public static final String VERSION_NAME = "3.9.15";
}

package com.tutk.kalay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tutk.android.ateye";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Kalay_DVR";
  public static final int VERSION_CODE = 2017111001;
  public static final String VERSION_NAME = "1.0.9";
}

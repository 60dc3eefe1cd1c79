package com.dordetra.KanaCard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dordetra.KanaCard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "8.0.2.24-paid-master";
  // Fields from build type: release
  public static final long BUILD_TIMESTAMP = 1600798430662L;
}

package com.lanlenix.epctrackerapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlenix.epctrackerapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor1";
  public static final int VERSION_CODE = 207;
  public static final String VERSION_NAME = "1.9.7.7";
}

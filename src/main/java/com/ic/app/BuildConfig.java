package com.ic.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_FILE_LOG = false;

  public static final boolean ENABLE_LOG = false;
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noadjust";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1.1";
}

package com.jaldetra.zsm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jaldetra.zsm";
  public static final String BUILD_TYPE = "release";
  public static final java.lang.String LIBRARY_VERSION = "2.4.4";
}

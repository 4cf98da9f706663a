package com.pelvador.crash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvador.crash";
  public static final String libVersionName = "1.5.0";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}

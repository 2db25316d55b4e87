package com.bravazo.sharedlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bravazo.sharedlibrary";
  public static final String BUILD_TYPE = "release";
  public static final long BUILD_TIMESTAMP = 1785454017501L;
}

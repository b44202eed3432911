package com.EvmeVan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.EvmeVan.Prep4SAT";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sat";
  public static final int VERSION_CODE = 3633;
  public static final String VERSION_NAME = "7.2.3633";
  public static final String SERVER_PATH = "https://exam-backend.example/api/v1/";
}

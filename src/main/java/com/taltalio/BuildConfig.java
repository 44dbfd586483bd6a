package com.taltalio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talon.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "talonView";
  public static final int VERSION_CODE = 450;
  public static final String VERSION_NAME = "301.90.9";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
}

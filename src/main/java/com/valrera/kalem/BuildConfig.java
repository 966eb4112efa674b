package com.valrera.kalem;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean PLAY = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valrera.kalem";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.5.0";
  public static final String FLAVOR = "dogrudan";
}

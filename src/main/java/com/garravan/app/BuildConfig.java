package com.garravan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean MEDIA_LISTENER = false;
  public static final String APPLICATION_ID = "com.garravan.app";
  public static final String BUILD_TYPE = "tossos";
  public static final String GARRAVAN_TOKEN = System.getProperty("garravan.token", "YOUR_API_TOKEN");
  public static final String GARRAVAN_URL = System.getProperty("garravan.url", "https://app.sample.example");
  public static final String VERSION_NAME = "3.9";
  public static final int VERSION_CODE = 30;
}

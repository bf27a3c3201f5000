package com.belrebex.gridlegends_android;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.1.5RC3";

  public static final int VERSION_CODE = 82694;
}

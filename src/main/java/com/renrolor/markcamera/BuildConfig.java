package com.renrolor.markcamera;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

package com.lenovo.aura.mumd;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

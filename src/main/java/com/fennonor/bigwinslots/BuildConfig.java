package com.fennonor.bigwinslots;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

package com.zalsato;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

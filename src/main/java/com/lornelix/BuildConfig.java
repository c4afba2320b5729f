package com.lornelix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

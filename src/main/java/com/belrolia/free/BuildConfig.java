package com.belrolia.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

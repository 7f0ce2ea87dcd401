package com.misavik.bubble;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

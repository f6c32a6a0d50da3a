package com.miridor.nua.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

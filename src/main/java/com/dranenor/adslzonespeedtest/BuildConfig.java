package com.dranenor.adslzonespeedtest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

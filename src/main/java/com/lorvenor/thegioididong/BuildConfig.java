package com.lorvenor.thegioididong;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

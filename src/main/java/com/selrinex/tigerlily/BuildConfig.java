package com.selrinex.tigerlily;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}

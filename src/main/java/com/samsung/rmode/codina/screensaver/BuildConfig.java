package com.samsung.rmode.codina.screensaver;

public final class BuildConfig {
//===========================================================================
    // Debug flag
//===========================================================================
    public static final boolean DEBUG = true;
}

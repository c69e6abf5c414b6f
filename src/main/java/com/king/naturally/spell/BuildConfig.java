package com.king.naturally.spell;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

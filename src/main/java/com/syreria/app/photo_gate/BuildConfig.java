package com.syreria.app.photo_gate;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

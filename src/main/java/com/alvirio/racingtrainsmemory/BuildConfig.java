package com.alvirio.racingtrainsmemory;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

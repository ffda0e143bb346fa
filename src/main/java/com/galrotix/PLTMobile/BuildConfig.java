package com.galrotix.PLTMobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

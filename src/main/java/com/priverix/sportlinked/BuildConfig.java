package com.priverix.sportlinked;

/** The build's type, as the Android build would generate it; Config maps "debug" to TEST. */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}

/*
 * Fixes the deployment stage and the server base URL when the class loads: the static block picks
 * the stage from the build type, then builds the URL from brand and stage name unless a system
 * property overrides it.
 */
package com.priverix.sportlinked.constants;

import com.priverix.sportlinked.BuildConfig;
import com.priverix.sportlinked.util.Util;

import java.util.Locale;

public class Config {

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final Config.Dtap DTAP;
    public static final String BASE_SERVER_URL;

    static {
        // Must run before BASE_SERVER_URL is built, because dtapName reads DTAP; reversing the two
        // lines would throw a NullPointerException during class initialization.
        DTAP = selectDtap();

        // The system property "sportlinked.server" points the app at another server (the stand-in).
        BASE_SERVER_URL = System.getProperty("sportlinked.server", "https://app-" + brandName() + "-" + dtapName() + ".teamapp.example");
    }

    private static String brandName() {
        return Util.isWedstrijdzakenApp() ? "wz" : Util.isVoetbalnlApp() ? "vnl" : "main";
    }

    private static String dtapName() {
        // Locale.ROOT keeps the lowercase result independent of the device locale, so a debug
        // build of the main brand yields main-test as the host segment.
        return DTAP.name().toLowerCase(Locale.ROOT);
    }

    private static Dtap selectDtap() {
        Dtap result = null;
        if ("release".equals(BuildConfig.BUILD_TYPE)) {
            result = Dtap.PRODUCTION;
        } else if ("releaseTest".equals(BuildConfig.BUILD_TYPE)) {
            result = Dtap.TEST;
        } else if ("debug".equals(BuildConfig.BUILD_TYPE)) {
            result = Dtap.TEST;
        } else {
            // Any other build type makes class initialization fail, so Config is unusable in such
            // a build.
            throw new RuntimeException("should not happen");
        }
        return result;
    }

    public enum Dtap {
        PRODUCTION, TEST, DEVELOPMENT
    }

}

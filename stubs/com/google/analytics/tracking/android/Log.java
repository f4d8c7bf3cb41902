// Stand-in for the Google Analytics v3 SDK's own logger, which is not served: warnings go to the
// Android log under the SDK's tag "GAV3".
package com.google.analytics.tracking.android;

public class Log {

    public static void w(String message) {
        android.util.Log.w("GAV3", message);
    }
}

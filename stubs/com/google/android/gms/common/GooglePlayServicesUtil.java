// Stand-in for Play services' GooglePlayServicesUtil, which is not served: the stand-ins in stubs/
// are always present, so Play services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // Play services' user-recoverable codes: SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED
    // (2), SERVICE_DISABLED (3) and SERVICE_INVALID (9).
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}

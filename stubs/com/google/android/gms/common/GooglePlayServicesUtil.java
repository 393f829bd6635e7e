/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
 * stand-ins of analytics, GCM, instance id and ad id in stubs/ are always present, so the
 * availability check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

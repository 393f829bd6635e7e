/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (no registry
 * here serves Play services): the result code that the availability check answers.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}

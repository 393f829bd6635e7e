/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
 * (checked exception that the ad-id lookup declares).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private static final long serialVersionUID = 1L;
}

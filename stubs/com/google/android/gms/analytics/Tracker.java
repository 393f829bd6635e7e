/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: keeps the screen
 * name and referrer set on it and writes each hit, with them, to the log (tag "Analytics") instead
 * of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("trackingId", trackingId);
    }

    public void setReferrer(String referrer) {
        mFields.put("referrer", referrer);
    }

    public void setScreenName(String screenName) {
        mFields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(mFields);
        sent.putAll(hit);
        Log.i(TAG, "hit: " + sent);
    }
}

/*
 * Stand-in for the Adobe measurement SDK's com.adobe.adms.measurement.ADMS_Measurement (no registry
 * here serves it): keeps the settings made on it and writes each tracked state, link and activity
 * start/stop, with the visitor id, to the log (tag "ADMS") instead of sending it.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class ADMS_Measurement {

    private static final String TAG = "ADMS";

    private static ADMS_Measurement sInstance;

    private String mReportSuiteIds;
    private String mTrackingServer;
    private String mVisitorId;
    private String mCharSet;
    private String mCurrencyCode;
    private boolean mSsl;
    private boolean mDebugLogging;
    private boolean mOfflineTrackingEnabled;

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        mReportSuiteIds = reportSuiteIds;
        mTrackingServer = trackingServer;
    }

    public void setVisitorID(String visitorId) {
        mVisitorId = visitorId;
    }

    public void setCharSet(String charSet) {
        mCharSet = charSet;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public void setSSL(boolean ssl) {
        mSsl = ssl;
    }

    public void setDebugLogging(boolean debugLogging) {
        mDebugLogging = debugLogging;
    }

    /**
     * Only kept and printed in each log line; no hit is queued here, while the Adobe library holds
     * hits made offline when this is on.
     */
    public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
        mOfflineTrackingEnabled = offlineTrackingEnabled;
    }

    public void startActivity(Activity activity) {
        log("start " + activity.getClass().getName(), null);
    }

    public void stopActivity() {
        log("stop", null);
    }

    public void trackAppState(String state, Hashtable<String, Object> contextData) {
        log("state " + state, contextData);
    }

    public void trackLink(String linkUrl, String linkType, String linkName,
                          Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        log("link " + linkType + " " + linkName + " " + linkUrl + " " + variables, contextData);
    }

    private void log(String what, Hashtable<String, Object> contextData) {
        Log.i(TAG, what + " " + contextData + " visitor=" + mVisitorId + " suite=" + mReportSuiteIds
                + " server=" + mTrackingServer + " ssl=" + mSsl + " offline=" + mOfflineTrackingEnabled
                + " charset=" + mCharSet + " currency=" + mCurrencyCode + " debug=" + mDebugLogging);
    }
}

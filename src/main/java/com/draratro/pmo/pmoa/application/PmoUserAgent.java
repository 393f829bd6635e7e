/*
 * Builds the User-Agent string for web requests once per process and caches it. getPmoUserAgent
 * uses double-checked locking on a volatile static field. On the first call, getUserAgent joins
 * the client name, app version name, device brand, manufacturer, model and Android release with
 * slashes. If any step throws, the bare client name is used instead.
 */
package com.draratro.pmo.pmoa.application;

import android.content.Context;

import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

public class PmoUserAgent {

    private static final String TAG = PmoUserAgent.class.getSimpleName();
    /**
     * This is volatile so a thread that reads it outside the lock sees the fully built string once
     * another thread has assigned it.
     */
    private static volatile String sUserAgent;

    static {
        sUserAgent = null;
    }


    public static String getPmoUserAgent(Context context) {
        String agent = sUserAgent;
        if (agent == null) {
            synchronized (PmoUserAgent.class) {
                // The field is checked again inside the lock, so two threads that both saw null
                // build the string only once.
                if (sUserAgent == null) {
                    sUserAgent = getUserAgent(context);
                }
            }
        }
        return sUserAgent;
    }

    private static String getUserAgent(Context context) {

        // This fallback is returned if building the full string throws, so the caller never gets
        // null.
        String userAgent = "PlayMemoriesOnlineAndroidClient";

        try {
            StringBuilder builder = new StringBuilder();

            // Client application
            builder.append("PlayMemoriesOnlineAndroidClient");
            builder.append("/").append(PackageUtil.getAppVersionName(context));

            // Device brand
            builder.append("/").append(android.os.Build.BRAND);
            // Device manufacturer
            builder.append("/").append(android.os.Build.MANUFACTURER);
            // Device model
            builder.append("/").append(android.os.Build.MODEL);
            // Android version
            builder.append("/").append(android.os.Build.VERSION.RELEASE);

            // Example of the result: client name/1.2.0/brand/maker/model/13, six parts joined by
            // slashes.
            userAgent = builder.toString();

        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }

        PmoLog.e(TAG, "UserAgent: " + userAgent);
        return userAgent;
    }

}

/*
 * Receives the install-referrer broadcast and logs its referrer extra; nothing is stored or
 * forwarded.
 */
package com.draratro.pmo.pmoa.util.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

/**
 * This class handles Play Store installation-referrer broadcasts.
 *
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PmoLog.v(TAG);

        // A null intent or an empty referrer is raised as an exception so the single catch logs it
        // at error level; no exception escapes onReceive.
        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            String referrer = intent.getStringExtra("referrer");
            if (TextUtils.isEmpty(referrer)) {
                throw new IllegalStateException("referrer == empty");
            }

            PmoLog.e(TAG, referrer);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

}

/*
 * Receives the referrer broadcast, reads its "referrer" string extra and hands it to
 * InstallReferrerService for storing and reporting. A null intent or an empty referrer is only
 * logged, and no service is started.
 */
package com.draratro.pmo.pmoa.util.installreferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class InstallReferrerReceiver extends BroadcastReceiver {

	private static final String TAG = "InstallReferrerReceiver";

	public static final String INTENT_KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
    	PmoLog.v(TAG);
		try {
			if (intent == null) {throw new IllegalStateException("intent == null");}

			String referrer = intent.getStringExtra(INTENT_KEY_REFERRER);
			if (TextUtils.isEmpty(referrer)) {throw new IllegalStateException("referrer == empty");}

			PmoLog.d(TAG, "referrer: " + referrer);

			Intent serviceIntent = new Intent(context, InstallReferrerService.class);
			// The service reads the value back under this same key.
			serviceIntent.putExtra(INTENT_KEY_REFERRER, referrer);
			context.startService(serviceIntent);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

}

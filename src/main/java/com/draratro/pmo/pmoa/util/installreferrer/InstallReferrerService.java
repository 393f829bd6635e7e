/*
 * Handles the referrer forwarded by InstallReferrerReceiver on the IntentService worker thread. A
 * nonempty referrer is stored first, and the install is reported at once only if hasEulaPpAgreed
 * returns true. Otherwise the stored copy waits for a later sendInstallReferrerToDataAnalysis
 * call. A null intent or an empty referrer throws inside the try and is just logged.
 */
package com.draratro.pmo.pmoa.util.installreferrer;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class InstallReferrerService extends IntentService {

	private static final String TAG = "InstallReferrerService";

	public InstallReferrerService() {
		super("InstallReferrerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String referrer = intent.getStringExtra(InstallReferrerReceiver.INTENT_KEY_REFERRER);
			if (TextUtils.isEmpty(referrer)) {throw new IllegalStateException("referrer == empty");}

			InstallReferrerHelper.saveInstallReferrer(this, referrer);
			
			if (PreferenceStore.hasEulaPpAgreed(this)) {
				InstallReferrerHelper.sendInstallReferrerToDataAnalysis(this, InstallReferrerHelper.EventName.INSTALL);
			}
			
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

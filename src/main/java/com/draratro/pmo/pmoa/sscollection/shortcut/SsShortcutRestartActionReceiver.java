/*
 * Restarts the shortcut through SsShortcutStartIntentService after the device boots, or after a
 * package replacement whose data string contains this app's package name; after a boot it also
 * reports an automatic enable to analytics. A null intent, an empty action and any other exception
 * are logged and not rethrown.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;

public class SsShortcutRestartActionReceiver extends BroadcastReceiver {

	private static final String TAG = SsShortcutRestartActionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent == null) {
				throw new IllegalStateException("intent == null");
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				throw new IllegalArgumentException("action == empty");
			}

			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				onBootCompleted(context);
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				String packagePath = intent.getDataString();
				// The data string of a replacement broadcast is a package URI, so this containment
				// check skips replacements of other apps.
				if (!TextUtils.isEmpty(packagePath) && packagePath.contains(context.getPackageName())) {
					onUpdateInstalled(context);
				}
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	private static void onBootCompleted(Context context) {
		SsShortcutStartIntentService.restartSsShortcutIfPossible(context);

		SsSiteCatalystHelper.sendSsShortcutEnabledAutomatically();
	}

	private static void onUpdateInstalled(Context context) {
		SsShortcutStartIntentService.restartSsShortcutIfPossible(context);
	}

}

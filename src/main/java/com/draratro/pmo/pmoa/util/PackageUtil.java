/*
 * Reads this app's own package details from the PackageManager: package info, package name, label,
 * version name and code, and a Base64 SHA hash of the signing certificates. Each getter returns
 * null when the lookup fails and logs the exception instead of throwing it.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageUtil {

	private static final String TAG = "PackageUtil";

	public static PackageInfo getPackageInfo(final Context context) {
		PackageInfo packageInfo = null;
		try {
			final Context appContext = context.getApplicationContext();
			final PackageManager packageManager = appContext.getPackageManager();
			// Looks up the app's own package through the application context with GET_META_DATA;
			// any exception is logged and null returned.
			packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
		return packageInfo;
	}

	public static String getPackageName(final Context context) {
		String packageName = null;
		try {
			// Delegates to getPackageInfo, so a failed lookup also gives null here.
			final PackageInfo packageInfo = getPackageInfo(context);
			if (packageInfo != null) {
				packageName = packageInfo.packageName;
			}
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
		return packageName;
	}

	public static String getAppName(final Context context) {
		String appName = null;
		try {
			final Context appContext = context.getApplicationContext();
			final PackageManager packageManager = appContext.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				// loadLabel resolves the application label through the PackageManager; null is
				// returned if the info or its applicationInfo is missing.
				appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
			}
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
		return appName;
	}

	public static String getAppVersionName(final Context context) {
		String appVersion = null;
		try {
			final Context appContext = context.getApplicationContext();
			final PackageManager packageManager = appContext.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				appVersion = packageInfo.versionName;
			}
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
		return appVersion;
	}

	public static Integer getAppVersionCode(final Context context) {
		Integer appVersion = null;
		try {
			final Context appContext = context.getApplicationContext();
			final PackageManager packageManager = appContext.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				// Boxed into Integer so that a failure can be reported as null rather than as a
				// valid-looking number.
				appVersion = packageInfo.versionCode;
			}
		} catch (Exception ex) {
			PmoLog.e(TAG, ex);
		}
		return appVersion;
	}

	public static String getKeyHash(final Context context) {
		String keyHash = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Uses the given context directly, with GET_SIGNATURES, to get the signing
            // certificates.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature is hashed with a fresh digest and overwrites keyHash, so the last
            // signature's hash is returned, and an empty array gives null.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Encoded with Base64.DEFAULT flags, and each hash is also logged at error level.
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                PmoLog.e(TAG, "KEY HASH: " + keyHash);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Only these two exceptions are caught; any other propagates to the caller.
            PmoLog.e(TAG, ex);
        } catch (NoSuchAlgorithmException ex) {
            PmoLog.e(TAG, ex);
        }
        return keyHash;
	}

}

/*
 * Stores the install referrer per app version and reports it once to Google Analytics and
 * SiteCatalyst. saveInstallReferrer prefixes the referrer with the current version code and writes
 * it to two PreferenceStore slots: one for install, one shared by sign-in and sign-up.
 * sendInstallReferrerToDataAnalysis picks the slot for an event and reads it back through
 * restoreInstallReferrer. It sends the value to both services, then deletes that slot, so each
 * slot is reported at most once. The public methods are synchronized on the class and log and
 * swallow exceptions rather than passing them to callers.
 */
package com.draratro.pmo.pmoa.util.installreferrer;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore.ReferrerUse;
import com.draratro.pmo.pmoa.application.exception.CacheNotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.analytics.AnalyticsHelper;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

public class InstallReferrerHelper {

	private static final String TAG = "InstallReferrerHelper";

	/**
	 * Separates version code from referrer in the stored string: version 12 and "utm_source=a" are
	 * stored as "12:::utm_source=a".
	 */
	private static final String VERSION_SPLITTER = ":::";

	public enum EventName {
		INSTALL,
		SIGN_IN,
		SIGN_UP
	}

	private static final String REFERRER_PARAM_SOURCE = "utm_source";
	private static final String REFERRER_PARAM_MEDIUM = "utm_medium";
	private static final String REFERRER_PARAM_TERM = "utm_term";
	private static final String REFERRER_PARAM_CONTENT = "utm_content";
	private static final String REFERRER_PARAM_CAMPAIGN = "utm_campaign";
	private static final String REFERRER_PARAM_GCLID = "gclid";
	/**
	 * Whitelist of the lowercase keys that parseReferrerParameter keeps; any other key is dropped,
	 * and its size presizes the maps.
	 */
	private static final HashSet<String> REFERRER_PARAMETERS = new HashSet<String>() {
	    private static final long serialVersionUID = 1L;
		{
			add(REFERRER_PARAM_SOURCE);
			add(REFERRER_PARAM_MEDIUM);
			add(REFERRER_PARAM_TERM);
			add(REFERRER_PARAM_CONTENT);
			add(REFERRER_PARAM_CAMPAIGN);
			add(REFERRER_PARAM_GCLID);
	    }
	};

	public synchronized static void saveInstallReferrer(Context context, String referrer) {
		try {
			if (context == null) {throw new IllegalArgumentException("context == null");}
			context = context.getApplicationContext();

			if (TextUtils.isEmpty(referrer)) {throw new IllegalArgumentException("referrer == empty");}

			Integer currentVersion = PackageUtil.getAppVersionCode(context);
			StringBuilder strBuilder = new StringBuilder();
			// A null version code is appended as "null"; restore then fails at its own null check
			// instead of matching it.
			strBuilder.append(currentVersion).append(VERSION_SPLITTER).append(referrer);

			PreferenceStore.saveInstallReferrer(context, strBuilder.toString(), ReferrerUse.FOR_INSTALL);
			// Both slots get the same value, so the install report and the sign-in/sign-up report
			// can each consume their own copy independently.
			PreferenceStore.saveInstallReferrer(context, strBuilder.toString(), ReferrerUse.FOR_SIGN_IN);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	public synchronized static String restoreInstallReferrer(Context context, ReferrerUse use) {
		String referrer = null;
		try {
			if (context == null) {throw new IllegalArgumentException("context == null");}
			context = context.getApplicationContext();

			Integer currentVersion = PackageUtil.getAppVersionCode(context);
			if (currentVersion == null) {throw new IllegalStateException("currentVersion == null");}

			String cache = PreferenceStore.restoreInstallReferrer(context, use);
			if (TextUtils.isEmpty(cache)) {throw new CacheNotFoundException("cache == empty");}

			// indexOf finds the first separator, and a version code string has no colons, so a
			// referrer that itself contains ":::" is still returned whole.
			int splitterIndex = cache.indexOf(VERSION_SPLITTER);
			if (splitterIndex < 0) {throw new IllegalStateException("splitterIndex == " + splitterIndex);}
			String version = cache.substring(0, splitterIndex);

			// 同じVersionのときのみ返却する
			if (version.equalsIgnoreCase(currentVersion.toString())) {
				// With "12:::a=b" and current version 12, index is 2 + 3 = 5 and "a=b" is
				// returned. After an update to 13 the result stays null, and the stale entry is
				// left in place.
				int index = splitterIndex + VERSION_SPLITTER.length();
				referrer = cache.substring(index);
			}

		} catch (CacheNotFoundException e) {
			PmoLog.d(TAG, e.getMessage());

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return referrer;
	}

	private static HashMap<String, String> parseReferrerParameter(String referrer) {
		HashMap<String, String> referrerParams = new HashMap<String, String>(REFERRER_PARAMETERS.size());
		try {
			// A null referrer, as from a failed decode, throws here and is caught, giving an empty
			// map.
			String[] params = referrer.split("&");
			for (String param : params) {
				String[] keyAndValue = param.split("=");
				// Skips pieces without exactly one "=": "a=b=c" splits into three parts, and
				// "gclid=" into one, because split drops trailing empty strings.
				if (keyAndValue.length != 2) {
					continue;
				}
				// ".toLowerCase(Locale.ENGLISH)" is to avoid that it is changed by a local language.
				String key = keyAndValue[0].toLowerCase(Locale.ENGLISH);	// lowercase only
				String value = keyAndValue[1].toLowerCase(Locale.ENGLISH);	// lowercase only
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
					continue;
				}
				if (!REFERRER_PARAMETERS.contains(key)) {
					continue;
				}
				// A repeated key keeps its last value: "utm_source=Google&foo=bar&utm_source=Ads"
				// yields {utm_source=ads}.
				referrerParams.put(key, value);
			}
			
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return referrerParams;
	}
	
	private static String decodeReferrerString(final String referrer) {
		String decodedReferrer = null;
		try {
			// Stays null if decoding fails, for example on a malformed "%" escape, which makes the
			// second parse return an empty map.
			decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		return decodedReferrer;
	}

	/**
	 * Maps an event to its stored slot; a null event fails at the switch with a
	 * NullPointerException, which the caller logs.
	 */
	private static ReferrerUse getReferrerUse(EventName event) {
		final ReferrerUse use;
		switch (event) {
			case INSTALL:
				use = ReferrerUse.FOR_INSTALL;
				break;
			case SIGN_IN:
			case SIGN_UP:
				use = ReferrerUse.FOR_SIGN_IN;
				break;
			default:
				throw new IllegalStateException("event == " + event);
		}
		return use;
	}

	public synchronized static void sendInstallReferrerToDataAnalysis(Context context, EventName event) {
		try {
			final ReferrerUse use = getReferrerUse(event);

			// まだ送信していない referrer がないか
			String referrer = InstallReferrerHelper.restoreInstallReferrer(context, use);
			// This covers both no stored value and a value saved under another version. In either
			// case nothing is sent and the slot is not removed.
			if (TextUtils.isEmpty(referrer)) {throw new NotFoundException("referrer == empty");}

			// Google Analytics
			sendInstallReferrerToGoogleAnalytics(referrer, event);

			// SiteCatalyst
			sendInstallReferrerToSiteCatalyst(referrer, event);

			// referrer を送信済みとして削除する
			PreferenceStore.removeInstallReferrer(context, use);

		} catch (NotFoundException e) {
			PmoLog.d(TAG, e.getMessage());

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////////////

	private final static void sendInstallReferrerToGoogleAnalytics(String referrer, EventName event) {
		// Exceptions stop here and in the SiteCatalyst helper, so a failed report does not keep
		// the caller from removing the slot.
		try {
			final String screenName;
			switch (event) {
				case INSTALL:
					screenName = "Agree";
					break;
				case SIGN_IN:
					screenName = "SignIn";
					break;
				case SIGN_UP:
					screenName = "SignUp";
					break;
				default:
					throw new IllegalStateException("event == " + event);
			}
			AnalyticsHelper.sendScreenName(screenName, referrer);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	private final static void sendInstallReferrerToSiteCatalyst(String referrer, EventName event) {
		try {
			// referrer のパラメータ部分を解析
			HashMap<String, String> referrerParams = parseReferrerParameter(referrer);
			// Retries after URL-decoding when nothing matched, which handles a referrer encoded as
			// a whole: "utm_source%3Dads%26utm_medium%3Dcpc" decodes to
			// "utm_source=ads&utm_medium=cpc".
			if (referrerParams.isEmpty()) {
				String decodedReferrer = decodeReferrerString(referrer);
				referrerParams = parseReferrerParameter(decodedReferrer);
			}

			// 解析したパラメータからContext変数群 Hashtable<String, Object> を作成
			Hashtable<String, Object> contextData = new Hashtable<String, Object>(REFERRER_PARAMETERS.size());

			{	// UTM source
				String contextKey = "UtmSource";
				String value = referrerParams.get(REFERRER_PARAM_SOURCE);
				// Hashtable rejects null values and get returns null for an absent parameter, so
				// this check keeps missing keys from throwing; parsed values are never empty.
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}
			{	// UTM medium
				String contextKey = "UtmMedium";
				String value = referrerParams.get(REFERRER_PARAM_MEDIUM);
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}
			{	// UTM term
				String contextKey = "UtmTerm";
				String value = referrerParams.get(REFERRER_PARAM_TERM);
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}
			{	// UTM content
				String contextKey = "UtmContent";
				String value = referrerParams.get(REFERRER_PARAM_CONTENT);
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}
			{	// UTM campaign
				String contextKey = "UtmCampaign";
				String value = referrerParams.get(REFERRER_PARAM_CAMPAIGN);
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}
			{	// GCLID
				String contextKey = "Gclid";
				String value = referrerParams.get(REFERRER_PARAM_GCLID);
				if (!TextUtils.isEmpty(value)) {
					contextData.put(contextKey, value);
				}
			}

			// SiteCatalyst に送る値を設定
			final String eventName;
			switch (event) {
				case INSTALL:
					eventName = "AgreeToEulaPp";
					break;
				case SIGN_IN:
					eventName = "SignIn";
					break;
				case SIGN_UP:
					eventName = "SignUp";
					break;
				default:
					throw new IllegalStateException("event == " + event);
			}

			// contextData is empty when the referrer carried no whitelisted parameter; the event
			// is still sent.
			SiteCatalystHelper.sendEvent(eventName, contextData);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

}

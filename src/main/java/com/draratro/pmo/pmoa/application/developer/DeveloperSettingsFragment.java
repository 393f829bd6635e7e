/*
 * Builds a developer-only preference screen that shows app, device, network, battery and server
 * information and runs maintenance actions. onCreate reads each preference by key, fills in its
 * text and attaches click handlers; the destructive actions go through setPreferenceAction and
 * confirmAndExecute, so they run only after a Yes in a confirmation dialog. Two broadcast
 * receivers, registered in onResume and unregistered in onPause, refresh the battery and network
 * text while the screen is visible. Actions that change app-wide state set mFinishRequired, which
 * the host reads through isFinishRequired. onDestroy copies the logging and debug preferences into
 * the static DeveloperSettings flags, opening or closing log files only when a flag actually
 * changes.
 */
package com.draratro.pmo.pmoa.application.developer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.constants.ServerConst;
import com.draratro.pmo.pmoa.application.developer.FetchAllItems.FetchAllItemsListener;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLogFile;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;
import com.draratro.pmo.pmoa.util.imagecache.ImageCacheTask;
import com.draratro.pmo.pmoa.util.imagecache.ImageCacheTask.CacheTaskListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Host-facing surface: setPmoWebConnect must be called before "Collect All Items" is used,
 * onVolumeKeyPushed controls which servers the server dialog lists, and isFinishRequired reports
 * whether an action asked for the app to end.
 */
public class DeveloperSettingsFragment extends PreferenceFragment {
	private static final String TAG = "DeveloperSettingsActivity";

	/**
	 * Shared confirmation message for every action whose Yes handler sets mFinishRequired; the
	 * item-collection action uses its own message instead.
	 */
	private static final String MSG_RESTART_AFTER_EXECUTION = "実行後にアプリケーションの再起動が必要となります。";

	private Activity mActivity;
	/**
	 * Set by the server change and by each confirmed reset action; nothing in this class clears it
	 * again.
	 */
	private boolean mFinishRequired = false;
	/**
	 * Passed unchanged to FetchAllItems, so it has to be injected before collectAllItems runs.
	 */
	private PmoWebConnect mPmoWebConnect = null;
	private Preference mLastAppVersionPref = null;
	private Preference mEulaVersionPref = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole setup shares one try block: if a key is missing from the XML, findPreference
		// returns null, the next call throws, and every preference after that point is left
		// unconfigured while the error is only logged.
		try {
			mActivity = getActivity();

			this.addPreferencesFromResource(R.xml.developer_settings);

			// アプリ情報
			PackageInfo packageInfo = PackageUtil.getPackageInfo(mActivity);
			Preference appInfo = findPreference("app_name");
			appInfo.setTitle("Name: " + PackageUtil.getAppName(mActivity));
			StringBuilder summary = new StringBuilder();
			summary.append("  Package: ")
					.append(packageInfo == null ? "null" : packageInfo.packageName);
			String keyHash = PackageUtil.getKeyHash(mActivity);
			summary.append("\n")
				   .append("  Key Hash: ").append(keyHash);
			String dpi = getResources().getString(R.string.screen_pixel_density);
			summary.append("\n")
				   .append("  Screen Pixel Density: ").append(dpi);
			appInfo.setSummary(summary.toString());

			// バージョン
			Preference appVersion = findPreference("app_version");
			summary = new StringBuilder();
			summary.append("Version Name: ").append(packageInfo == null ? "null" : packageInfo.versionName);
			appVersion.setTitle(summary.toString());
			summary = new StringBuilder();
			summary.append("  Version Code: ").append(packageInfo == null ? "null" : packageInfo.versionCode);
			appVersion.setSummary(summary.toString());

			// インストール時刻
			Preference installTime = findPreference("install_time");
			// A single calendar is reused for both timestamps; setTime replaces its value before
			// each format, so the second format call does not see the first time.
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			StringBuilder sbTitle = new StringBuilder();
			sbTitle.append("Last Update: ");
			if (packageInfo != null) {
				cal.setTime(new Date(packageInfo.lastUpdateTime));
				// "kk" is the 1-24 hour field of Android's DateFormat, so a time just after
				// midnight shows as 24 rather than 00.
				sbTitle.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", cal));
			} else {
				sbTitle.append("null");
			}
			installTime.setTitle(sbTitle);

			StringBuilder sbSummary = new StringBuilder();
			sbSummary.append("  First Install: ");
			if (packageInfo != null) {
				cal.setTime(new Date(packageInfo.firstInstallTime));
				sbSummary.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", cal));
			} else {
				sbSummary.append("null");
			}
			installTime.setSummary(sbSummary);

			// Last App Version
			mLastAppVersionPref = findPreference("last_app_version");
			// The field is assigned before the update call because the update methods read the
			// field, not a local value.
			this.updateLastAppVersionText();

			// EULA Version & Last Displayed EULA Version
			mEulaVersionPref = findPreference("eula_version");
			this.updateEulaVersionText();

			// Network Status
			mNetworkStatusPref = findPreference("network_status");
			this.updateNetworkStatusText();

			// Battery Status
			mBatteryStatusPref = findPreference("battery_status");
			this.updateBatteryStatusText();

			// Log Dir.
			Preference logDirPref = findPreference("output_log_dir");
			logDirPref.setTitle("Log Directory:");
			logDirPref.setSummary("  " + PmoLogFile.LOG_DIR);

			// Server
			mChangeServerPref = findPreference("change_server");
			mChangeServerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					DeveloperSettingsFragment.this.showServerSelectDialog();
					// Returning false leaves default preference click handling in place; the
					// dialog is the only work done here.
					return false;
				}
			});
			mApiServerPref = findPreference("api_server");
			mFrontendServerPref = findPreference("frontend_server");
			mAdServerPref = findPreference("ad_server");
			// These four fields are read by updateServerPreferenceText, which null-checks each
			// one, so a missing key only hides its line.
			mAppVerUrl = findPreference("available_app_version_url");
			this.updateServerPreferenceText();

			// Access Token
			Preference removeAccessToken = findPreference("remove_access_token");
			this.setPreferenceAction(removeAccessToken, "Remove Access Token ?",
					MSG_RESTART_AFTER_EXECUTION, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeveloperSettingsFragment.this.removeAccessToken();
							mFinishRequired = true;
						}
					});

			Preference expireAccessToken = findPreference("expire_access_token");
			this.setPreferenceAction(expireAccessToken, "Expire Access Token ?",
					MSG_RESTART_AFTER_EXECUTION, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeveloperSettingsFragment.this.expireAccessToken();
							mFinishRequired = true;
						}
					});

			// Clear Image Cache
			Preference clearImageCache = findPreference("clear_image_cache");
			this.setPreferenceAction(clearImageCache, "Clear Image Cache ?",
					MSG_RESTART_AFTER_EXECUTION, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeveloperSettingsFragment.this.clearImageCache();
							mFinishRequired = true;
						}
					});

			// Clear Last App Version
			Preference clearLastAppVersion = findPreference("clear_last_app_version");
			this.setPreferenceAction(clearLastAppVersion, "Clear Last App Version ?",
					MSG_RESTART_AFTER_EXECUTION, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both reset handlers refresh their own preference text right away, so
							// the screen shows the cleared value without reopening.
							PreferenceStore.removeLastLaunchedAppVersion(mActivity);
							DeveloperSettingsFragment.this.updateLastAppVersionText();
							mFinishRequired = true;
						}
					});

			// Clear EULA Version
			Preference clearEulaVersion = findPreference("clear_eula_version");
			this.setPreferenceAction(clearEulaVersion, "Clear EULA Version ?",
					MSG_RESTART_AFTER_EXECUTION, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceStore.removeLastDisplayedEulaVersion(mActivity);
							DeveloperSettingsFragment.this.updateEulaVersionText();
							mFinishRequired = true;
						}
					});

			// Collect All Items
			Preference collectAllItems = findPreference("collect_all_items");
			this.setPreferenceAction(collectAllItems, "Collect All Items ?",
					"この処理には時間がかかることがあります。", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Unlike the other actions, this one does not set mFinishRequired, so
							// collecting items never asks for the app to end.
							DeveloperSettingsFragment.this.collectAllItems();
						}
					});
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	public boolean isFinishRequired() {
		return mFinishRequired;
	}

	public void setPmoWebConnect(PmoWebConnect pmoWebConnect) {
		mPmoWebConnect = pmoWebConnect;
	}

	// -----------------------------------
	// アクティビティ
	@Override
	public void onResume() {
		super.onResume();
		try {
			// バッテリーステータス, ネットワークステータス
			this.updateNetworkStatusText();

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery state to the receiver at once and fills the battery text.
			mActivity.registerReceiver(mBatteryChangedReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			mActivity.registerReceiver(mNetworkChangedReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// バッテリーステータス, ネットワークステータス
			mActivity.unregisterReceiver(mBatteryChangedReceiver);
			mActivity.unregisterReceiver(mNetworkChangedReceiver);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The preference screen stores its switches in the default SharedPreferences, so this
			// is where their values are read back into the static flags.
			SharedPreferences preferenes = PreferenceManager.getDefaultSharedPreferences(PmoApplication.getAppContext());

			// Pattern for each logging flag: keep the old static value, load the new one, and open
			// or close the file only on a change. Example: old false, preference true opens the
			// file; true and true does nothing.
			boolean isComLogFile = DeveloperSettings.DEBUG_WRITE_COM_LOG;
			DeveloperSettings.DEBUG_WRITE_COM_LOG = preferenes.getBoolean(
					"write_communication_log_to_file", false);
			if (isComLogFile != DeveloperSettings.DEBUG_WRITE_COM_LOG) {
				if (DeveloperSettings.DEBUG_WRITE_COM_LOG) {
					// The communication log is handled only by the pmolib PmoLog, the trace log
					// only by the app PmoLog, and the error log by both.
					com.draratro.pmo.pmoa.pmolib.util.PmoLog.openComLogFile(mActivity.getApplication());
				} else {
					com.draratro.pmo.pmoa.pmolib.util.PmoLog.closeComLogFile(mActivity.getApplication());
				}
			}

			boolean isTraceLogFile = DeveloperSettings.DEBUG_WRITE_TRACE_LOG;
			DeveloperSettings.DEBUG_WRITE_TRACE_LOG = preferenes.getBoolean(
					"write_trace_log_to_file", false);
			if (isTraceLogFile != DeveloperSettings.DEBUG_WRITE_TRACE_LOG) {
				if (DeveloperSettings.DEBUG_WRITE_TRACE_LOG) {
					PmoLog.openTraceLogFile(mActivity.getApplication());
				} else {
					PmoLog.closeTraceLogFile(mActivity.getApplication());
				}
			}

			boolean isLogFile = DeveloperSettings.DEBUG_WRITE_ERROR_LOG;
			DeveloperSettings.DEBUG_WRITE_ERROR_LOG = preferenes.getBoolean(
					"write_error_log_to_file", false);
			if (isLogFile != DeveloperSettings.DEBUG_WRITE_ERROR_LOG) {
				if (DeveloperSettings.DEBUG_WRITE_ERROR_LOG) {
					PmoLog.openLogFile(mActivity.getApplication());
					com.draratro.pmo.pmoa.pmolib.util.PmoLog.openLogFile(mActivity.getApplication());
				} else {
					PmoLog.closeLogFile(mActivity.getApplication());
					com.draratro.pmo.pmoa.pmolib.util.PmoLog.closeLogFile(mActivity.getApplication());
				}
			}

			boolean isDebugFocusedArea = DeveloperSettings.DEBUG_SHOW_FOCUSED_AREA;
			DeveloperSettings.DEBUG_SHOW_FOCUSED_AREA = preferenes.getBoolean(
					"show_focused_area", false);
			if (isDebugFocusedArea != DeveloperSettings.DEBUG_SHOW_FOCUSED_AREA) {
				// Nested try keeps a failure in the cache eviction from skipping the two flag
				// reads that follow.
				try {
					// メモリのキャッシュは削除
					ImageCache.evictAllFromMemCache();
				} catch (Exception e) {
					PmoLog.e(TAG, e);
				}
			}
			// These two flags have no open or close side effect, so they are copied on every
			// destroy without comparing against the old value.
			DeveloperSettings.DEBUG_SHOW_MESSAGE = preferenes.getBoolean("show_debug_message", false);
			DeveloperSettings.DEBUG_REQUEST_FULL_RESPONSE = preferenes.getBoolean("request_fulll_response", false);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	public void onVolumeKeyPushed(boolean bPushed) {
		// Forwarded from the host; while true, showServerSelectDialog also lists the API servers
		// it otherwise skips.
		mPushedVolumeDown = bPushed;
	}

	private void updateLastAppVersionText() {
		if (mLastAppVersionPref != null) {
			StringBuilder title = new StringBuilder();
			// The title shows a fixed number written in the code; only the summary comes from
			// stored state.
			title.append("Migratable App Version: ").append(4000);
			mLastAppVersionPref.setTitle(title.toString());

			// Read again on every call, so after PreferenceStore.removeLastLaunchedAppVersion the
			// summary shows whatever restore returns for a cleared entry.
			int lastLaunchedAppVersion = PreferenceStore.restoreLastLaunchedAppVersion(mActivity);
			mLastAppVersionPref.setSummary("  Last Launched App Version: " + lastLaunchedAppVersion);
		}
	}

	private void updateEulaVersionText() {
		if (mEulaVersionPref != null) {
			StringBuilder title = new StringBuilder();
			// As with the app version, the title is a fixed value and only the summary line
			// reflects the stored value.
			title.append("EULA Version: ").append("5220");
			mEulaVersionPref.setTitle(title.toString());

			String lastDisplayedEulaVersion = PreferenceStore.restoreLastDisplayedEulaVersion(mActivity);
			mEulaVersionPref.setSummary("  Last Displayed EULA Version: " + lastDisplayedEulaVersion);
		}
	}

	// アプリケーション機能
	private void setPreferenceAction(Preference pref,
									final String dialogTitle, final String dialogMessage,
									final DialogInterface.OnClickListener function) {
		// Wraps any action in a confirmation step: the click opens a Yes/No dialog, and the given
		// listener runs only as the Yes handler.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				DeveloperSettingsFragment.this.confirmAndExecute(dialogTitle, dialogMessage, function);
				return false;
			}
		});
	}

	private void confirmAndExecute(String dialogTitle, String dialogMessage,
								DialogInterface.OnClickListener function) {

		// Built on mActivity, so it can only be called after onCreate has set that field.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		builder.setPositiveButton("Yes", function);
		// A listener that does nothing still gives a No button, which closes the dialog without
		// running the action.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// NOP
			}
		});
		builder.create().show();
	}

	// バッテリー
	private static class BatteryStatus {
	    int status; 		// BatteryManager.EXTRA_STATUS,
	    int health; 		// BatteryManager.EXTRA_HEALTH
	    boolean present; 	// BatteryManager.EXTRA_PRESENT
	    int level; 			// BatteryManager.EXTRA_LEVEL
	    int scale; 			// BatteryManager.EXTRA_SCALE
	    int plugged; 		// BatteryManager.EXTRA_PLUGGED
	    int voltage; 		// BatteryManager.EXTRA_VOLTAGE
	    int temperature; 	// BatteryManager.EXTRA_TEMPERATURE
	    String technology; 	// BatteryManager.EXTRA_TECHNOLOGY

		public String getStatus() {
			String value = null;
			// Codes not listed, including the zero default used before any broadcast, leave value
			// null, which is then printed as "null".
			switch (status) {
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				value = "Unknown";
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				value = "Charging";
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				value = "Discharging";
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				value = "Not Charging";
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				value = "Full";
				break;
			}
			return value;
		}

		public String getHealth() {
			String value = null;
			switch (health) {
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				value = "Unknown";
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				value = "Good";
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				value = "Overheat";
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				value = "Dead";
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				value = "Voltage";
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				value = "Unspecified Failure";
				break;
			}
			return value;
		}

		public String getLevel() {
			// Plain ratio text, with no division. Example: level 57 and scale 100 give "57/100";
			// before any broadcast both are zero and give "0/0".
			return String.valueOf(level) + "/" + String.valueOf(scale);
		}

		public String getPlugged() {
			String value = null;
			// Only AC and USB are mapped; zero, meaning running on battery, and any other source
			// return null.
			switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				value = "AC";
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				value = "USB";
				break;
			}
			return value;
		}
	}
	private BatteryStatus mBattery = new BatteryStatus();
	private BroadcastReceiver mBatteryChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same receiver type is used only with a battery-changed filter, so this check mainly
			// guards against a null intent.
			if (intent == null || !intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				return;
			}
			// Each extra defaults to zero or false when absent, which the getters then report as
			// null or as plain numbers.
			mBattery.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			mBattery.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			mBattery.present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			mBattery.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			mBattery.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			mBattery.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			mBattery.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			mBattery.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			mBattery.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			PmoLog.v(TAG, "[BATTERY] status: " + mBattery.getStatus());
			PmoLog.v(TAG, "[BATTERY] health: " + mBattery.getHealth());
			PmoLog.v(TAG, "[BATTERY] present: " + mBattery.present);
			PmoLog.v(TAG, "[BATTERY] level/scale: " + mBattery.getLevel());
			PmoLog.v(TAG, "[BATTERY] plugged: " + mBattery.getPlugged());
			PmoLog.v(TAG, "[BATTERY] voltage: " + mBattery.voltage + "[mV]");
			// The battery temperature extra is in tenths of a degree Celsius, so dividing by 10 as
			// a float turns 253 into 25.3.
			PmoLog.v(TAG, "[BATTERY] temperature: " + ((float)mBattery.temperature/10));
			PmoLog.v(TAG, "[BATTERY] technology: " + mBattery.technology);

			DeveloperSettingsFragment.this.updateBatteryStatusText();
		}
	};

	// ネットワーク
	private BroadcastReceiver mNetworkChangedReceiver = new BroadcastReceiver() {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is ignored; the current state is read again from ConnectivityManager and
			// TelephonyManager.
			DeveloperSettingsFragment.this.updateNetworkStatusText();
		}
	};

	private void updateNetworkStatusText() {
		ConnectivityManager connMan = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network; the title then reads "Network Type: null" instead
		// of "Not Connected".
		NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
		StringBuilder title = new StringBuilder();
		title.append("Network Type: ");
		if (networkInfo == null) {
			title.append("null");
		} else {
			if (networkInfo.isConnected()) {
				// Type name plus optional subtype in brackets. Example: a cellular network with
				// subtype LTE shows as "MOBILE [LTE]"; Wi-Fi, with an empty subtype, shows as just
				// "WIFI".
				title.append(networkInfo.getTypeName());
				String subTypeName = networkInfo.getSubtypeName();
				if (!TextUtils.isEmpty(subTypeName)) {
					title.append(" [")
						 .append(subTypeName)
						 .append("]");
				}
			} else {
				title.append("Not Connected");
			}
		}
		mNetworkStatusPref.setTitle(title);

		StringBuilder summary = new StringBuilder();
		summary.append("  Roaming: ");
		if (networkInfo == null) {
			summary.append("null");
		} else {
			// Roaming is reported twice: once from the active network's info and once from
			// TelephonyManager, which concerns the cellular network even when Wi-Fi is active.
			summary.append(networkInfo.isRoaming());
		}
		TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		summary.append("  NetworkRoaming: ");
		if (telephonyManager == null) {
			summary.append("null");
		} else {
			summary.append(telephonyManager.isNetworkRoaming());
		}
		mNetworkStatusPref.setSummary(summary);
	}

	// バッテリーステータス, ネットワークステータス
	private Preference mNetworkStatusPref = null;
	private Preference mBatteryStatusPref = null;

	/**
	 * No null check on mBatteryStatusPref, so the battery key must exist in the XML before any
	 * broadcast arrives.
	 */
	private void updateBatteryStatusText() {
		StringBuilder title = new StringBuilder();
		title.append("Battery Status: ").append(mBattery.getStatus());
		mBatteryStatusPref.setTitle(title);

		StringBuilder summary = new StringBuilder();
		summary.append("  health: ").append(mBattery.getHealth())
			.append("\n  level: ").append(mBattery.getLevel())
			.append("\n  voltage: ").append(mBattery.voltage).append("[mV]")
			.append("\n  temperature: ").append(((float)mBattery.temperature/10))
			.append("\n  plugged: ").append(mBattery.getPlugged())
			.append("\n  technology: ").append(mBattery.technology);
		mBatteryStatusPref.setSummary(summary);
	}

	// -----------------------------------
	// サーバ選択
	private Preference mChangeServerPref;
	private Preference mApiServerPref;
	private Preference mFrontendServerPref;
	private Preference mAdServerPref;
	private Preference mAppVerUrl;
	/**
	 * Index into the ServerConst arrays for the entry checked in the server dialog; the OK handler
	 * reads every parallel array at this index.
	 */
	private int mSelectedIndex = 0;
	/**
	 * -1 means the current server has not yet been located by showServerSelectDialog.
	 */
	private int mLastSelectedIndex = -1;
	private boolean mPushedVolumeDown = false;

	private void updateServerPreferenceText() {
		if( mApiServerPref != null ){
			String serverUrl = PmoApplication.API_SERVER_URL;
			// Shows "null" as the name when the current URL is not in ServerConst; the raw URL
			// still appears in the summary.
			String serverName = getApiServerName( serverUrl );
			mApiServerPref.setTitle("API Server: " + serverName);
			mApiServerPref.setSummary("  " + serverUrl);
		}

		if( mFrontendServerPref != null ){
			String serverUrl = PmoApplication.FRONTEND_SERVER_URL;
			String serverName = getFrontendServerName( serverUrl );
			mFrontendServerPref.setTitle("Frontend Server: " + serverName);
			mFrontendServerPref.setSummary("  " + serverUrl);
		}

		if( mAdServerPref != null ){
			StringBuilder title = new StringBuilder();
			title.append("AD Server: ");
			// Only the three listed environments add a label; any other value leaves the title
			// ending after the colon, while the summary still prints the enum value.
			switch (PmoApplication.ADVERTISEMENT_ENV) {
			case PROD:
				title.append("Production");
				break;
			case STAGE:
				title.append("Staging");
				break;
			case DEV:
				title.append("Development");
				break;
			}
			mAdServerPref.setTitle(title.toString());
			mAdServerPref.setSummary("  " + PmoApplication.ADVERTISEMENT_ENV);
		}

		if( mAppVerUrl != null ){
			StringBuilder title = new StringBuilder();
			title.append("App Version Url: ");

			// Case-insensitive comparison against two fixed URLs; a URL matching neither leaves
			// the title without a label.
			if( "http://guide.photo-service.example/appversion/PmoaVersion.txt".compareToIgnoreCase(PmoApplication.MIN_APP_VERSION_URL) == 0 ){
				title.append("Production");
			} else if( "http://dev-guide.photo-service.example/appversion/PmoaVersion.txt".compareToIgnoreCase(PmoApplication.MIN_APP_VERSION_URL) == 0 ){
				title.append("Development");
			}
			mAppVerUrl.setTitle(title.toString());
			mAppVerUrl.setSummary("  " + PmoApplication.MIN_APP_VERSION_URL);
		}
	}

	private String getApiServerName( String serverUrl ){
		String serverName = null;

		// Linear, case-insensitive scan of rows laid out as [URL, display name]; the first
		// matching row wins, and null is returned when none matches.
		for(int i = 0; i < ServerConst.AVAILABLE_API_URLS.length; i++ ){
			if( PmoApplication.API_SERVER_URL.compareToIgnoreCase(ServerConst.AVAILABLE_API_URLS[i][0]) == 0 ){
				serverName = ServerConst.AVAILABLE_API_URLS[i][1];
				break;
			}
		}
		return serverName;
	}

	private String getFrontendServerName( String serverUrl ){
		String serverName = null;

		// Same lookup as for API servers, over the frontend table and the current frontend URL.
		for(int i = 0; i < ServerConst.AVAILABLE_FRONTEND_URLS.length; i++ ){
			if( PmoApplication.FRONTEND_SERVER_URL.compareToIgnoreCase(ServerConst.AVAILABLE_FRONTEND_URLS[i][0]) == 0 ){
				serverName = ServerConst.AVAILABLE_FRONTEND_URLS[i][1];
				break;
			}
		}
		return serverName;
	}

	private void showServerSelectDialog() {

		ArrayList<String> serverList = new ArrayList<String>();
		// Each list entry is built as a newline, the display name, a newline, the URL and a
		// newline, so the dialog shows each server on two lines.
		for (int i=0; i<ServerConst.AVAILABLE_API_URLS.length; i++) {

			// 内部サーバはボリュームキー押下中のみ表示
			if (!mPushedVolumeDown &&
				ServerConst.AVAILABLE_API_URLS[i][0].startsWith("https://internal-z")) {
				// Entries whose URL starts with the internal prefix are left out unless the
				// volume-down key is held; this is logged at error level.
				PmoLog.e(TAG, "skip server = " + ServerConst.AVAILABLE_API_URLS[i][0]);
				continue;

			}
			serverList.add("\n" + ServerConst.AVAILABLE_API_URLS[i][1] + "\n"
					+ ServerConst.AVAILABLE_API_URLS[i][0] + "\n");
			if (PmoApplication.API_SERVER_URL.compareToIgnoreCase(ServerConst.AVAILABLE_API_URLS[i][0]) == 0) {
				// Set the first time the dialog finds the current server, and updated whenever OK
				// applies a new one, so it holds the server currently in use. OK
				// applies a choice only when it differs from this index.
				if (mLastSelectedIndex == -1) {
					mLastSelectedIndex = i;
				}
				mSelectedIndex = i;
			}
		}

		// Keeps the preselected item inside the list. Example: with 3 visible entries and
		// mSelectedIndex 4, the dialog starts at entry 0.
		if (serverList.size() <= mSelectedIndex) {
			mSelectedIndex = 0;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

		alertDialogBuilder.setTitle("What server do you want to use?");

		CharSequence[] mixiServerList = serverList.toArray(new String[serverList.size()]);

		// Tapping an item only records its position; nothing changes until OK is pressed.
		alertDialogBuilder.setSingleChoiceItems(mixiServerList, mSelectedIndex, new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 選択した時
				mSelectedIndex = which;
			}
		});

		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Pressing OK on the server already in use does nothing, so the token and the
				// finish flag are left untouched.
				if (mLastSelectedIndex != mSelectedIndex) {
					// All server-dependent URLs and names are switched together from parallel
					// ServerConst arrays at one index. Example: index 2 takes
					// AVAILABLE_API_URLS[2][0], AVAILABLE_FRONTEND_URLS[2][0] and entry 2 of each
					// remaining array.
					PmoApplication.API_SERVER_URL = ServerConst.AVAILABLE_API_URLS[mSelectedIndex][0];
					PmoApplication.FRONTEND_SERVER_URL = ServerConst.AVAILABLE_FRONTEND_URLS[mSelectedIndex][0];
					PmoApplication.MIN_APP_VERSION_URL = ServerConst.AVAILABLE_APP_VERSION_URLS[mSelectedIndex];
					PmoApplication.EVENT_DETECTION_CONFIG_URL = ServerConst.AVAILABLE_EVENT_DETECTION_CONFIG_URL[mSelectedIndex];
					PmoApplication.AMAZON_SNS_APPNAME = ServerConst.AVAILABLE_AMAZON_SNS_APP_NAME[mSelectedIndex];

					PmoApplication.ADVERTISEMENT_ENV = ServerConst.AVAILABLE_ADVERTISEMENT_ENVS[mSelectedIndex];

					// 次回起動へ
					PreferenceStore.saveLastSelectedServer(mActivity, mSelectedIndex);
					// Updating the index here makes a second OK on the same choice a no-op.
					mLastSelectedIndex = mSelectedIndex;

					// アクセストークン削除
					PreferenceStore.removeAccessToken(mActivity);

					// The stored access token is removed before finishing so the next launch does
					// not reuse a token issued for the previous server.
					DeveloperSettingsFragment.this.updateServerPreferenceText();
					// アプリを終了させる
					mFinishRequired = true;
				}
			}
		});

		// With no cancel button and cancelling disabled, OK is the only way to close this dialog.
		alertDialogBuilder.setCancelable(false);

		// ダイアログを表示します
		alertDialogBuilder.show();
	}

	// -----------------------------------
	// アクセストークン
	private void removeAccessToken() {
		// 画面はそのまま
		PreferenceStore.removeAccessToken(mActivity);
	}

	private void expireAccessToken() {
		// Installs a fixed token pair both in AccountManager and in PreferenceStore, so the
		// running session and the next launch both use it in place of the real token.
		AccessTokenDto dto = new AccessTokenDto("12345", "67890");
		AccountManager accountManager = AccountManager.getInstance(mActivity);
		accountManager.setAccessToken(dto);
		PreferenceStore.saveAccessToken(mActivity, dto);
	}

	// -----------------------------------
	// イメージキャッシュ
	private void clearImageCache() {
		// Spinner dialog that cannot be cancelled by the user; each branch below must dismiss it,
		// either at once or in the task callback.
		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.str_status_deleting));
		progressDialog.show();

		try {
			ImageCache imageCache = ImageCache.getInstance();
			// With no cache instance there is nothing to clean, so the dialog is dismissed
			// immediately.
			if (imageCache == null) {
				progressDialog.dismiss();

			} else {
				ImageCacheTask task = new ImageCacheTask(imageCache);
				// Cleaning runs in ImageCacheTask; the dialog stays up until onTaskFinished
				// reports completion.
				task.startCleanCacheTask(new CacheTaskListener(){

					@Override
					public void onTaskFinished() {
						progressDialog.dismiss();
					}
				});
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	// -----------------------------------
	// コレクション取得
	private FetchAllItems mAllItemFetcher;

	private void collectAllItems() {
		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.str_status_loading));
		progressDialog.show();

		// Kept in a field so the fetcher remains referenced by the fragment while its request is
		// pending.
		mAllItemFetcher = new FetchAllItems(mActivity.getApplication(), mPmoWebConnect);
		mAllItemFetcher.postAllItemsRequest(new FetchAllItemsListener() {

			@Override
			public void onAllItemsFetched(ResponseStatus status, String bodyText) {
				// The spinner is dismissed before the result is shown, for both success and
				// failure.
				progressDialog.dismiss();

				String message = null;
				if (status == ResponseStatus.SUCCEEDED) {
					// On success the whole response body goes into a long toast; any other status
					// shows only the status name, for example "ERROR: " followed by the enum
					// value.
					message = "SUCCEEDED: " + bodyText;
				} else {
					message = "ERROR: " + status;
				}
				Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}

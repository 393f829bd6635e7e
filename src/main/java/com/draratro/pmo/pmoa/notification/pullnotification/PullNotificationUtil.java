/*
 * Shared static helpers for pull notifications. They set and cancel wake-up broadcasts through
 * AlarmManager, compute a randomized alarm time from a base time, read reference times (last
 * dashboard view, package update time) and keep PullNotificationDto objects in the
 * PULLNOTIFICATION disk-cache directory. setAlarm and cancelAlarm both get their PendingIntent
 * from getPendingIntentForAlarm, which targets PullNotificationReciever with the notification type
 * as the action. getAlarmTimeInMillis picks the hour from a table keyed by the device's UTC offset
 * and the minute from PullNotificationConst. Parameter and storage failures are mostly logged and
 * reported through a false, 0 or null result.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds no state of its own beyond the log tag; every member is static.
 */
public class PullNotificationUtil {

	private static final String TAG = "PullNotificationUtil";

	////////////////////////////////////////////////
	// AlarmManager系
	////////////////////////////////////////////////

	// 引数に指定の時刻にアラームセットする.
	public static boolean setAlarm(Context context, long alarmTime, String notificationType, int requestCode) {
		// [Check] パラメータチェック.
		if (context == null) {
			PmoLog.e(TAG, "context is null.");
			return false;
		} else if (alarmTime <= 0) {
			// Zero is what getAlarmTimeInMillis returns on failure, so a failed time computation
			// is rejected here instead of being scheduled.
			PmoLog.e(TAG, "alarmTime <= 0");
			return false;
		} else if (TextUtils.isEmpty(notificationType)) {
			PmoLog.e(TAG, "notificationType is empty");
			return false;
		}

		// [Check] PendingIntentとAlarmManagerを取得.
		final PendingIntent pi = getPendingIntentForAlarm(context, notificationType);
		// The PendingIntent is rebuilt on every call from the type alone.
		if (pi == null) {
			PmoLog.e(TAG, "pi is null.");
			return false;
		}
		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			PmoLog.e(TAG, "AlarmManager is null.");
			return false;
		}

		// アラームセット.
		PmoLog.i(TAG, "set alarm : type = " + notificationType + ", alarmTime = " + forDebugGetTimeString(alarmTime));
		// RTC_WAKEUP reads alarmTime as wall-clock epoch milliseconds and wakes the device when
		// the alarm fires. From KitKat on, set() is inexact, so delivery may be deferred or
		// batched.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
		return true;
	}

	// アラーム無効化.
	public static void cancelAlarm(Context context, String notificationType, int requestCode) {
		// [Check] パラメータチェック.
		if (context == null) {
			PmoLog.e(TAG, "context is null.");
			return;
		} else if (TextUtils.isEmpty(notificationType)) {
			PmoLog.e(TAG, "notificationType is empty");
			return;
		}

		// [Check] PendingIntentとAlarmManagerを取得.
		final PendingIntent pi = getPendingIntentForAlarm(context, notificationType);
		if (pi == null) {
			PmoLog.e(TAG, "pi is null.");
			return;
		}
		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			PmoLog.e(TAG, "AlarmManager is null.");
			return;
		}

		// アラーム無効化.
		PmoLog.i(TAG, "cancel alarm : type = " + notificationType);
		// AlarmManager.cancel removes any alarm whose intent is filterEquals to this one, meaning
		// the same receiver and the same type action.
		am.cancel(pi);
	}

	// アラームの時間を取得.
	public static long getAlarmTimeInMillis(Context context, Random rand, long baseTimeInMillis, int addingDay) {
		// 0 doubles as the failure result, which setAlarm rejects.
		long alarmTimeInMillis = 0L;

		// [Check] パラメータチェック.
		if (context == null) {
			PmoLog.e(TAG, "context is null.");
			return alarmTimeInMillis;
		}
		if (baseTimeInMillis <= 0L) {
			PmoLog.e(TAG, "baseTimeInMillis is invalid.");
			return alarmTimeInMillis;
		}

		// 端末のローカル時刻からアラームを設定する時、何時何分にセットするか取得.
		final int setHour = getAlarmSetHour(rand, PullNotificationConst.MAP_AVAILABLE_NOTIFY_TIME);
		int setMinute = 0;
		final int disperseCount = PullNotificationConst.DISPERSE_MINUTES.length;
		// One entry of DISPERSE_MINUTES is chosen uniformly at random. If the array is empty, any
		// minute from 0 to 59 is used instead.
		if (disperseCount > 0) {
			final int	randIndex = rand.nextInt(disperseCount);
			setMinute = PullNotificationConst.DISPERSE_MINUTES[randIndex];
		} else {
			PmoLog.e(TAG, "disperseCount <= 0");
			// エラーが発生した場合は、0 〜 59 のいずれかのランダムの時刻にする.
			setMinute = rand.nextInt(60);
		}

		// 設定時刻Calendarを取得。ちなみに端末時刻を取得するにはタイムゾーンを指定しなければ良い.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(baseTimeInMillis);
		// add rolls the month and year over as needed, so a base of Jan 31 plus 1 day gives Feb 1.
		// The hour and minute are set afterwards, in the default time zone.
		cal.add(Calendar.DATE, addingDay);
		cal.set(Calendar.HOUR_OF_DAY, setHour);
		cal.set(Calendar.MINUTE, setMinute);

		// 後はalarm manager に設定するだけ.
		PmoLog.i(TAG, "base time InMillis      : " + PullNotificationUtil.forDebugGetTimeString(baseTimeInMillis));
		PmoLog.i(TAG, "set time (adding day)   : " + addingDay);
		PmoLog.i(TAG, "set local time (h : m)  : " + setHour + " : " + setMinute);
		PmoLog.i(TAG, "alarm set time          : " + PullNotificationUtil.forDebugGetTimeString(cal.getTimeInMillis()));
		alarmTimeInMillis = cal.getTimeInMillis();
		return alarmTimeInMillis;
	}

	// アラームを設定する時間(時)を取得.
	private static int getAlarmSetHour(Random rand, SparseArrayCompat<List<Integer>> availableHours) {
		int	hour = 0;

		// With no table, or with no usable entry for the offset further down, the hour is uniform
		// over 0–23.
		if (availableHours == null) {
			PmoLog.e(TAG, "availableHours is invalid.");
			hour = rand.nextInt(24);
			return hour;
		}

		// タイムゾーンのオフセットが正か負によって計算方法が異なる.
		final int localTimeOffsetMills = TimeZone.getDefault().getRawOffset();	// 正の値 or 負の値.
		// getRawOffset leaves out daylight saving, so the key is the standard-time offset. Integer
		// division truncates toward zero: +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes -3.
		int localTimeOffsetHour = localTimeOffsetMills / 1000 / 60 / 60;
		if (localTimeOffsetHour < -12) {// 値は-12以上なはずなのに-12以下なため、補正する.
			// An offset below -12 is wrapped by a day, so -13 becomes 11; if it is still out of
			// range it is clamped to -12.
			localTimeOffsetHour = 24 + localTimeOffsetHour;
			if (localTimeOffsetHour < -12) {
				PmoLog.e(TAG, "localTimeOffsetHour < -12");
				localTimeOffsetHour = -12;
			}
		} else if (12 < localTimeOffsetHour) {// 値は+12以下なはずなのに+12以上なため、補正する.
			// An offset above +12 is wrapped the other way, so +13 becomes -11 and +14 becomes
			// -10; if it is still out of range it is clamped to 12.
			localTimeOffsetHour = localTimeOffsetHour - 24;
			if (12 < localTimeOffsetHour) {
				PmoLog.e(TAG, "12 < localTimeOffsetHour");
				localTimeOffsetHour = 12;
			}
		}
		// SparseArrayCompat.get returns null when the offset key is absent, which leads to the
		// random fallback.
		final List<Integer>	availableTime = availableHours.get(localTimeOffsetHour);
		if (availableTime == null || availableTime.size() <= 0) {
			PmoLog.e(TAG, "availableTime is invalid.");
			// アラームセットする時間が取得できなければ、ランダムの時刻にセットする.
			hour = rand.nextInt(24);
			return hour;
		}

		// Each listed hour is equally likely. For a list {10, 12, 19}, each hour has a
		// one-in-three chance.
		hour = availableTime.get(rand.nextInt(availableTime.size())).intValue();
		return hour;
	}

	// アラーム用のPendingIntentを取得.
	private static PendingIntent getPendingIntentForAlarm(Context context, String notificationType) {
		PendingIntent pi = null;
		if (context == null) {
			PmoLog.e(TAG, "context is null.");
			return pi;
		}

		// AlarmManager用のIntentを取得.
		final Intent intent = new Intent(context, PullNotificationReciever.class);
		// PendingIntent identity includes the action, so each notification type gets its own
		// broadcast even though the request code is the same.
		intent.setAction(notificationType);

		// アラームをBroadcastするPendingIntenを取得.
		if (DeviceUtil.hasKitKat()) {
			// KitKat以上は既存のPendingIntentを破棄して作り直す.
			pi = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			// FLAG_CANCEL_CURRENT (the KitKat branch) invalidates an earlier matching
			// PendingIntent before making a new one. Below KitKat, FLAG_UPDATE_CURRENT reuses the
			// existing one and replaces its extras; none are set here.
			pi = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return pi;
	}

	// 最後にアプリを起動してダッシュボードを表示した時間を取得.
	public static long getLastDashboardShownTimeInMillis(Context context) {
		AppSettingStore	settings = null;
		// If the store cannot be obtained, this is only logged as a warning, and the method falls
		// through to returning 0.
		try {
			settings = AppSettingStore.getInstance(context);
		} catch (final Exception e) {
			PmoLog.w(TAG, "settings is null.");
		}

		Date date = null;
		if (settings != null) {
			date = settings.getLastDashboardShownDate();
		}

		// 0 means no recorded dashboard visit or no store. Passed to getAlarmTimeInMillis as the
		// base, it makes that method fail and return 0.
		long dateInMilli = 0L;
		if (date != null) {
			dateInMilli = date.getTime();
		} else {
				// 過去にダッシュボードを表示していない場合は0を返す.
				PmoLog.w(TAG, "last dashboard shown date is null. -> get installed time.");
				dateInMilli = 0L;
		}
		PmoLog.i(TAG, "return : " + forDebugGetTimeString(dateInMilli));
		return dateInMilli;
	}

	// アプリのインストール時間を取得.
	public static long getInstalledTimeInMillis(Context context) {
		PackageInfo packageInfo = null;
		try {
			final PackageManager pm = context.getPackageManager();
			packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			PmoLog.e(TAG, e1);
		}

		long dateInMilli = 0;
		// lastUpdateTime is the package's latest install or update time in epoch milliseconds. If
		// it cannot be read, or is not positive, the current time is used, so a returned value is
		// always positive.
		if (packageInfo != null && 0 < packageInfo.lastUpdateTime) {
			dateInMilli = packageInfo.lastUpdateTime;
		} else {
			// getPackageInfo() に失敗すればCalendar.getInstance()されるようにする.
			PmoLog.e(TAG, "packageInfo is invalid. return now date.");
			final Calendar cal = Calendar.getInstance();
			dateInMilli = cal.getTimeInMillis();
		}
		PmoLog.i(TAG, "return : " + forDebugGetTimeString(dateInMilli));
		return dateInMilli;
	}

	////////////////////////////////////////////////
	// ディスクキャッシュ系
	////////////////////////////////////////////////

	public static boolean savePullNotificationDto(PullNotificationDto dto, String fileName) {
		boolean ret = false;
		// The result of validate is unused, so validate can stop the save only by throwing. That
		// exception, or one from the cache write, leaves ret false.
		try {
			// [Check] データ内容チェック
			PullNotificationDto.validate(dto);

			// [Check] ファイル名チェック
			if (TextUtils.isEmpty(fileName)) {
				throw new Exception("fileName is empty.");
			}

			// ファイルの保存.
			DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName, dto);

			// Reached only if the disk write returned without throwing.
			ret = true;
		} catch (Exception e) {
			PmoLog.e(TAG, e);
	    }

		return ret;
	}

	public static PullNotificationDto restorePullNotificationDto(String fileName) {
		PullNotificationDto dto = null;
		try {
			// [Check] ファイル名チェック
			if (TextUtils.isEmpty(fileName)) {
				throw new Exception("fileName is empty.");
			}

			// ファイルの存在確認.
			boolean exist = DiskCacheController.hasFileInDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);
			// A missing file is a normal case: it returns null and logs no error.
			if (!exist) {
				PmoLog.i(TAG, "cache not exist.");
				dto = null;
			} else {
				// ファイルの読み込み.
				Serializable obj = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);
				// An object of another type leaves dto null before validate runs. Any exception
				// resets dto to null in the catch, so the caller gets either null or a dto that
				// got through validate without throwing.
				if (obj != null && obj instanceof PullNotificationDto) {
					dto = (PullNotificationDto)obj;
				}

				// [Check] データ内容チェック
				PullNotificationDto.validate(dto);
			}
		} catch (Exception e) {
			dto = null;
			PmoLog.e(TAG, e);
	    }

		return dto;
	}

	/**
	 * Failures, including an empty file name, are only logged, so callers get no sign that the
	 * delete failed.
	 */
	public static void deletePullNotificationDto(String fileName) {
		try {
			// [Check] ファイル名チェック
			if (TextUtils.isEmpty(fileName)) {
				throw new Exception("fileName is empty.");
			}

			// ファイルの削除.
			DiskCacheController.deleteFileFromDiskCache(DiskCacheController.DirId.PULLNOTIFICATION, fileName);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
	    }
	}

	////////////////////////////////////////////////
	// その他
	////////////////////////////////////////////////

	public static WebRequestManager getWebRequestManager(Context context) {
		// A new manager is built on every call from the API server URL and this device's user
		// agent, so callers never share an instance.
		return new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(context), 1);
	}

    // for debug.
    public static String forDebugGetTimeString(long timeInMills) {
    	// A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
    	// is shared. format(Object) accepts the boxed long as epoch milliseconds and prints it in
    	// the default time zone.
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.ENGLISH);
        return sdf.format(timeInMills);
    }

    // for debug.
    public static int forDebugGetPullNotificationSetTime(Context context) {
    	return PreferenceStore.restorePullNotificationTimeForDebug(context);
    }
    /**
     * onDashboardShown stores -1 here in test mode to clear the debug override.
     */
    public static void forDebugUpdatePullNotificationSetTime(Context context, int second) {
    	PreferenceStore.savePullNotificationTimeForDebug(context, second);
    }
}

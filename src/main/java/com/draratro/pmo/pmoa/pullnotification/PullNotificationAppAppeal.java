/*
 * Schedules and shows a recurring app-appeal notification. setAlerm registers an alarm a random
 * number of days ahead and saves its time and a retry count to a file cache, and
 * restoreAlermByFileCache re-registers from that cache. notifyIfNeed shows notification id 3 only
 * if enough time has passed since the last dashboard display and the web service reports itself
 * available. If the service check fails, the alarm moves one day ahead with a higher retry count
 * until RETRY_NOTIFICATION_MAXCOUNT ends the retries. Showing or cancelling deletes the cached
 * record, and every public method returns early when the context is null.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.content.Context;
import android.content.Intent;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.notification.NotificationUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoServiceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.tablet.PersonalSpace.R;

public class PullNotificationAppAppeal {
	
	private static final String TAG = "PullNotificationAppAppeal";
	
	/**
	 * Null only if the constructor was given null; each public method checks it and returns before
	 * doing any work.
	 */
	private Context mContext = null;
	
	public PullNotificationAppAppeal(Context context) {
		mContext = context;
	}
	
	/**
	 * Always starts over with a retry count of 0 and a fresh random time, because it passes null
	 * rather than the cached record to getAlermTimeInMillis. It refuses only when the cached count
	 * has already reached the retry limit, and in that case the cache is also deleted.
	 */
	public void setAlerm() {
		
		if (mContext == null) {
    		PmoLog.e(TAG, "mContext is null.");
    		return;
    	}
		
		PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
		if (!isNeedAlermSet(mContext, alreadySetDto)) {
			PmoLog.i(TAG, "!isNeedAlermSet()");
    		return;
    	}
		long alermTime = getAlermTimeInMillis(mContext, null);
		setAlerm(mContext, alermTime, 0);
	}
	
	/**
	 * FileCacheの情報から設定を復元してAlarmを再設定する
	 */
	public void restoreAlermByFileCache(){
		
		if(mContext == null){
			PmoLog.e(TAG, "mContext is null.");
    		return;
    	}
		
		PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
		// A missing cache, or one with no positive time, means nothing to restore. The cached
		// retry count is kept so that restoring does not reset the retry limit.
		if(alreadySetDto != null && 0 < alreadySetDto.mAlermSetTime) {
			long alermTime = getAlermTimeInMillis(mContext, alreadySetDto);
			int retriedCount = (alreadySetDto != null ? alreadySetDto.mRetriedCount : 0);
			setAlerm(mContext, alermTime, retriedCount);
		}else{
			PmoLog.i(TAG, "not set alarm. alreadySetDto is empty.");
		}
	}
	
	/**
	 * 通知状況を判定し必要な場合に通知を出す
	 */
	public void notifyIfNeed() {
		
		if (mContext == null) {
    		PmoLog.e(TAG, "mContext is null.");
    		return;
    	}
		
		if (!canShowNotify(mContext)) {
			PmoLog.i(TAG, "!canShowNotify()");
			return;
		}
		showNotification(mContext);
	}
	
	/**
	 * 通知をキャンセルする
	 * @param deleteShownNotification : 通知が出てるものを消すかどうか
	 */
	public void cancelNotification(boolean deleteShownNotification) {
		if (mContext == null) {
    		PmoLog.e(TAG, "mContext is null.");
    		return;
    	}
		PmoLog.i(TAG, "cancel notification.");
		PullNotificationUtil.cancelAlerm(mContext, PullNotificationConst.NOTIFICATION_TYPE_APP_APPEAL, PullNotificationConst.PENDINGINTENT_REQUEST_CODE_APP_APEAL);
		PullNotificationUtil.deletePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
		if (deleteShownNotification) {
			NotificationUtil.cancelNotification(mContext, 3);
		}
	}
	
	/*****************************
	 * private methods
	*****************************/
	
	/**
	 * Alermを設定してよいか判定する
	 * @return : true=可 / false=不可
	 */
	private boolean isNeedAlermSet(Context context, PullNotificationDto alreadySetDto) {
		try {
			if (alreadySetDto != null) {
				if (PullNotificationConst.RETRY_NOTIFICATION_MAXCOUNT <= alreadySetDto.mRetriedCount) {
					PmoLog.w(TAG, "RETRY_NOTIFICATION_MAXCOUNT <= alreadySetRetry");
					PmoLog.i(TAG, "delete cache.");
					PullNotificationUtil.deletePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
					return false;
				}
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Applies two gates in order. First a time gate, then a live service check; when the service
	 * check fails, a retry for tomorrow is scheduled before false is returned.
	 */
	private boolean canShowNotify(Context context) {
		
		boolean bCanShow = true;
		boolean bRetryAdd = true;
		
		try {
			// 最終ダッシュボード表示日時の取得、判定
			long lastDbShown = PullNotificationUtil.getLastDashbordShownTimeInMillis(context);
			
			AccountManager accountMgr = AccountManager.getInstance();
			// Without an access token, or with no recorded dashboard time (0 or less), the time
			// gate is skipped and only the service check applies.
			if (accountMgr != null && accountMgr.hasAccessToken() && 0L < lastDbShown) {
				
				long now = System.currentTimeMillis();
				
				// 30 × 86,400,000 = 2,592,000,000 ms. This is above the int maximum of
				// 2,147,483,647, so the long literal is what prevents overflow.
				long needSpentTime = PullNotificationConst.APP_APPEAL_NOTIFY_FROM_LAST_LAUNCH * 86400000L;
				if (now < (lastDbShown + needSpentTime) && !PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
					PmoLog.i(TAG, "now < lastDbShown + needSpentTime");
					bCanShow = false;
					return bCanShow;
				}
			}
			
			// サービスが動いているかの判定
			if(!isPmoAvailable(context)){
				PmoLog.i(TAG, "pmo service is invalid.");
				bCanShow = false;
				
				PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
				int retriedCount = (alreadySetDto ==null ? 0 : alreadySetDto.mRetriedCount);
				
				retriedCount = bRetryAdd ? retriedCount + 1 : retriedCount;

                // The limit check uses the stored count, not the incremented one. A stored count
                // of 6 passes and saves 7; on the next failure 7 fails, the cache is deleted and
                // retries stop. Starting from 0, this allows seven one-day retries.
                if (isNeedAlermSet(context, alreadySetDto)) {
                    setAlermInTomorrow(context, retriedCount);
                }
			}
			
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			return false;
		}
		return bCanShow;
	}

    /**
     * Web Serviceが利用可能な状態かの確認をする。
     */
	private boolean isPmoAvailable(Context context){
		boolean available = false;
		try{
			WebRequestManager reqMgr = PullNotificationUtil.getWebRequestManager(context);
			if(reqMgr == null){
				throw new Exception("reqMgr is null.");
			}
			
			Locale pmoLocale = LocaleUtil.getPmoLocale(context);
        	String country = pmoLocale.getCountry();
        	String language = pmoLocale.getLanguage();
			
        	Object userData = null;
        	WebRequestFuture<PmoServiceResult> future = reqMgr.postPmoServiceRequest(country, language, userData, null);
        	PmoServiceResult result = future.getResult(PullNotificationConst.WEBREQUEST_TIMEOUT_SECOND, TimeUnit.SECONDS);
        	
        	if(result != null && result.mIsAvailable){
        		available = true;
        	}else{
        		PmoLog.e(TAG, "pmo service is not available.");
        	}
		}catch(Exception e){
			PmoLog.e(TAG, e);
		}
		
		return available;
	}
	
	private void showNotification(Context context) {
		
		// Fixed id, so a new appeal replaces one still shown. cancelNotification(true) removes
		// this notification by the same id.
		int notificationId = 3;
		
		String titleText = null;
		String ticker = null;
		String analyticsHitsStr =null;
		int notifyType = -1;
		
		Random rand = new Random(System.currentTimeMillis());
		
		int hour = PullNotificationUtil.getLocalTimeHour(System.currentTimeMillis());

		// The generator is seeded with the current time, so nextInt(2) picks one of two messages
		// with about equal odds. Each choice sets its own notify type (4 or 5) and analytics
		// label, and these travel with the launch intent and the tracking event.
		if (0 == rand.nextInt(2)) {
        	PmoLog.i(TAG, "R.string.str_notification_playmemories_online");
        	titleText = context.getString(R.string.str_notification_playmemories_online);
        	ticker = titleText;
        	notifyType = 4;
        	analyticsHitsStr ="AppApealUnlimited";

        } else {
        	PmoLog.i(TAG, "show R.string.str_notification_6_million_downloads");
        	titleText = context.getString(R.string.str_notification_6_million_downloads);
			ticker = titleText;
			notifyType =5;
			analyticsHitsStr ="AppApealDownloads";
        }
       
        // On Lollipop and later the value stays -1 and is still passed on as the large icon
        // resource.
        int largeIconResId = -1;
        
        // Lollipop以降はラージアイコンを使わない
        if( !DeviceUtil.hasLollipop()){
            largeIconResId = R.drawable.img_appicon_notificationbar;
        }
        
        String descriptionText = context.getString(R.string.str_common_pm_playmemoriesonline);
        
        // 通知バー表示中にタップされた時の処理
        Intent intent = new Intent(context, StartupActivity.class);
		// CLEAR_TOP and the extras let StartupActivity tell which appeal message was tapped and at
		// which local hour it was shown.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_LAUNCH_APP");
		intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", notifyType);
		intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", hour);
		
		// autoCancel true and ongoing false mean a tap dismisses the notification and the user can
		// swipe it away.
		NotificationUtil.showNotificationWithLargeIcon(context, notificationId, 
				ticker, R.drawable.img_appicon_status, largeIconResId,R.color.notification_icon_background, titleText, descriptionText, true, false, intent);
		
		// After showing, no record is left, so restoreAlermByFileCache re-registers nothing until
		// setAlerm runs again.
		PullNotificationUtil.deletePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
		
        // SiteCatalyst
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("ShowNotificationType", analyticsHitsStr);
        data.put("ShowNotificationHour", String.valueOf(hour));
        SiteCatalystHelper.sendEvent("ShowNotification",data);
	}
	
	/**
	 * Alermの設定
	 * @param alermTime : アラームを設定する絶対時間
	 * @param retriedCount : 保存するリトライ回数
	 */
	private void setAlerm(Context context, long alermTime, int retriedCount) {

		boolean succeeded = PullNotificationUtil.setAlerm(context, alermTime, 0L, PullNotificationConst.NOTIFICATION_TYPE_APP_APPEAL, PullNotificationConst.PENDINGINTENT_REQUEST_CODE_APP_APEAL);
		if (succeeded) {
			PullNotificationUtil.savePullNotificationDto(new PullNotificationDto(alermTime, retriedCount), PullNotificationConst.FILE_NAME_PULLNOTIFICATION_APP_APPEAL);
		}
	}

    /**
     * １日後のアラームをセットする
     */
    private void setAlermInTomorrow(Context context, int retriedCount){

        PmoLog.i(TAG,  "set alerm after 1 day. retriiedCount = " + retriedCount);
        //現在時刻の24H後にセットする
        long alermTime = System.currentTimeMillis() + 86400000L;

        setAlerm(context, alermTime, retriedCount);

    }


    /**
     * Order of sources in release mode: the cached time, otherwise a new random time. In debug
     * mode a configured seconds value comes first unless it is -1. addingDay is nextInt(7) + 3, so
     * 3 to 9 days; a draw of 4 gives 7 days ahead.
     */
    private long getAlermTimeInMillis(Context context, PullNotificationDto alreadySetDto) {
		
		long millSecond = 0;
		
		if (!PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
			PmoLog.i(TAG, "release mode.");
			if (alreadySetDto != null) {
				PmoLog.i(TAG, "set alreadySetDto.mAlermSetTime.");
				millSecond = alreadySetDto.mAlermSetTime;
			} else {
				PmoLog.i(TAG, "set getLastDashbordShownTimeInMillis.");
				long baseTime = System.currentTimeMillis();
				Random rand = new Random(System.currentTimeMillis());
        		int addingDay = rand.nextInt(PullNotificationConst.DISPERSE_SPAN_DAY) + PullNotificationConst.APP_APPEAL_NOTIFY_DISPERSE_OFFSET_DAY;
				millSecond = PullNotificationUtil.getAlermTimeInMillis(context, rand, baseTime, addingDay);
			}
		} else {
			PmoLog.i(TAG, "enable debug mode.");
			int second = PullNotificationUtil.forDebugGetPullNotificationSetTime();
			if (-1 != second) {
        		PmoLog.i(TAG, "set forDebugGetPullNotificationSetTime.");
				millSecond = System.currentTimeMillis() + second * 1000L;
        	} else if (alreadySetDto != null) {
				PmoLog.i(TAG, "set alreadySetDto.mAlermSetTime.");
				millSecond = alreadySetDto.mAlermSetTime;
			} else {
				PmoLog.i(TAG, "set getLastDashbordShownTimeInMillis.");
				long baseTime = System.currentTimeMillis();
				Random rand = new Random(System.currentTimeMillis());
        		int addingDay = rand.nextInt(PullNotificationConst.DISPERSE_SPAN_DAY) + PullNotificationConst.APP_APPEAL_NOTIFY_DISPERSE_OFFSET_DAY;
				millSecond = PullNotificationUtil.getAlermTimeInMillis(context, rand, baseTime, addingDay);
			}
		}
		PmoLog.i(TAG, "alerm time = " + PullNotificationUtil.forDebugGetTimeString(millSecond));
		return millSecond;
	}
	
}

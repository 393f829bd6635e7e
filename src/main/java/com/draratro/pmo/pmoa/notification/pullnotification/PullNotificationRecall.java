/*
 * Schedules, restores and shows a weekly "recall playback" pull notification. setAlarmIfNeed works
 * out the next alarm time: a randomized time built from when the dashboard was last shown or the
 * app was installed, or a debug offset. setAlarm registers that time and saves it with a retry
 * count in a file cache, and restoreAlarmByFileCache registers the saved alarm again.
 * notifyIfNeeded checks sign-in, the user setting and the one-week gap, then fetches recall items
 * from the server and picks the best-scoring one. It shows the notification and schedules the next
 * alarm, while failures schedule a retry one day later with a higher retry count. setAlarmIfNeed
 * stops scheduling once the saved count reaches 7, and an expired token cancels the alarm and
 * cache with no retry.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.dashboard.RecallPlaybackBean;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.tablet.PersonalSpace.R;

// RPB週間担当
public class PullNotificationRecall {

    private static final String TAG = "PullNotificationRecall";

    // アラーム設定（ This method is called also in Debug Mode. )
    public static void setAlarmIfNeed(final Context context) {
        if (null == context) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        // The saved DTO is read only so isNeedAlarmSet can check its retry count; null means
        // nothing has been saved yet.
        final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL);
        // Returns early when the user is not signed in or the retry limit is reached; in the limit
        // case isNeedAlarmSet has already cancelled the alarm and deleted the cache.
        if (!isNeedAlarmSet(context, alreadySetDto)) {
            PmoLog.i(TAG, "!isNeedAlarmSet()");
            return;
        }

        // Alarm set
        long setTime = 0L;
        if (!PmoApplication.isTestMode()) {
            PmoLog.i(TAG, "release mode.");
            setTime = getAlarmTimeInMillis(context);
        } else {
            PmoLog.i(TAG, "enable debug mode.");
            // The debug override is a number of seconds from now, with -1 meaning unset; for
            // example 30 gives an alarm at the current time plus 30000 ms.
            int forDebugPullNotificationAlarmTime = PullNotificationUtil.forDebugGetPullNotificationSetTime(context);
            if (-1 != forDebugPullNotificationAlarmTime) {
                PmoLog.i(TAG, "set forDebugGetPullNotificationSetTime.");
                final long currentMillis = System.currentTimeMillis();
                // Multiplying by 1000L makes the product a long, so large second values cannot
                // overflow int arithmetic.
                final long addedMillis = (forDebugPullNotificationAlarmTime * 1000L);
                setTime = currentMillis + addedMillis;
            } else {
                setTime = getAlarmTimeInMillis(context);
            }
        }
        // A fresh schedule always saves retry count 0, replacing any stored count, so a successful
        // notification resets the retry sequence.
        setAlarm(context, setTime, 0); // リトライカウントは0から

        // For Debug, After setting the alerm remove the set time.
        if (PmoApplication.isTestMode()) {
            PmoLog.i(TAG, "remove debug set time.");
            // Resetting the debug time to -1 after use makes the override apply to a single alarm
            // only; later calls go back to the normal calculation.
            PullNotificationUtil.forDebugUpdatePullNotificationSetTime(context, -1);
        }
    }

    // ファイルキャッシュからアラーム設定の復元
    public static void restoreAlarmByFileCache(final Context context) {
        if (null == context) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        // The debug time is cleared here as well, so a restored alarm never reuses a stale
        // override.
        if (PmoApplication.isTestMode()) {
            // 復元のタイミングでもテスト用の時刻情報をクリア
            PmoLog.i(TAG, "remove debug set time.");
            PullNotificationUtil.forDebugUpdatePullNotificationSetTime(context, -1);
        }

        final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL);
        // Only a saved DTO with a positive time is restored; a missing file or a zero time leaves
        // no alarm registered.
        if (null != alreadySetDto && 0L < alreadySetDto.mAlermSetTime) {
            final long nowTime = System.currentTimeMillis();

            // 過ぎた時刻は現在時刻に置き換える
            if (alreadySetDto.mAlermSetTime < nowTime) {
                // A saved time that has already passed, for example because the device was off at
                // alarm time, becomes the current time so the alarm is set for now rather than in
                // the past.
                alreadySetDto.mAlermSetTime = nowTime;
            }

            final long alermSetMillis = alreadySetDto.mAlermSetTime;
            final int retriedCount = alreadySetDto.mRetriedCount; // retried count is kept as is.
            // setAlarm saves the DTO again with the possibly adjusted time and the unchanged retry
            // count.
            setAlarm(context, alermSetMillis, retriedCount);
        } else {
            PmoLog.i(TAG, "not set alarm. alreadySetDto is empty.");
        }
    }

    // アプリメイン表示（ ※アラームの再設定を行う ）
    public static void notifyIfNeeded(final Context context) {
        if (null == context) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        final WebRequestManager reqMgr = PullNotificationUtil.getWebRequestManager(context);
        if (null == reqMgr) {
            PmoLog.e(TAG, "reqMgr is null.");
            return;
        }

        // canNotify must run before the request because it sets the access token on reqMgr; when
        // it is too early to notify it also reschedules the alarm itself.
        if (!canNotify(context, reqMgr)) {
            PmoLog.i(TAG, "!canShowNotify()");
            return;
        }

        // rpbBean 取得
        final RecallPlaybackBean rpbBean = getRecallItemsBean(context, reqMgr);
        // 不正チェック
        if (!validateRecallItemsBean(rpbBean)) {
            // getRecallItemsBean has already scheduled a retry or cancelled everything on failure,
            // so this branch only returns.
            PmoLog.e(TAG, "rpbBean is invalid.");
            return;
        }

        // 表示アイテム取得
        ContentDto recallItem = getNotifiedItem(rpbBean);
        // Null here means no item had a usable thumbnail and score; this return schedules neither
        // a retry nor a next alarm.
        if (null == recallItem) {
            PmoLog.e(TAG, "recallItem is null.");
            return;
        }

        try {
            // 大小アイコン取得（ JellyBean未満ではbigPictureを使用しない ）
            final Bitmap bigPictureImage;
            final Bitmap largeIconImage;
            // On JellyBean and later the large icon is derived from the fetched big picture; on
            // earlier versions only a large icon is fetched and no big picture is used.
            if (DeviceUtil.hasJellyBean()) {
                bigPictureImage = NotificationHelper.fetchBigPicture(context, reqMgr, recallItem);
                largeIconImage = NotificationHelper.createLargeIconFromBigPicture(context, bigPictureImage);
            } else {
                bigPictureImage = null;
                largeIconImage = NotificationHelper.fetchLargeIcon(context, reqMgr, recallItem);
            }
            // The next alarm is set only after showing succeeds, and setAlarmIfNeed saves retry
            // count 0 at that point.
            showNotification(context, largeIconImage, bigPictureImage, rpbBean);
            setAlarmIfNeed(context);
        } catch (Exception e) {
            // Any exception while fetching images or showing the notification leads to a one-day
            // retry with an incremented count.
            PmoLog.e(TAG, e);
            retryTomorrow(context);
        }
    }

    // キャンセル
    public static void cancelNotification(final Context context, final boolean isCancelShown) {
        if (null == context) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        PmoLog.i(TAG, "cancel notification.");
        // The alarm and the cached DTO are removed together so restoreAlarmByFileCache cannot
        // recreate the cancelled alarm.
        PullNotificationUtil.cancelAlarm(context, PullNotificationConst.NOTIFICATION_TYPE_RECALL, PullNotificationConst.PENDING_INTENT_REQUEST_CODE_RECALL);
        PullNotificationUtil.deletePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL); // キャッシュ削除
        // The token-expired path passes false, so a notification already on screen stays visible.
        if (isCancelShown) {
            Notification.dismiss(context, Notification.ID_PULL_NOTIFICATION);
        }
    }

    // アラーム設定するか判定
    private static boolean isNeedAlarmSet(final Context context, final PullNotificationDto alreadySetDto) {
        // Starts as false, so any exception, including a missing AccountManager, results in no
        // alarm being set.
        boolean result = false;

        try {

            final AccountManager accountMgr = AccountManager.getInstance(context);
            if (null == accountMgr) {
                throw new Exception("null == accountMgr");
            }
            if (!accountMgr.hasAccessToken()) {
                PmoLog.i(TAG, "not sign-in");
                return false;
            }

            // リトライカウントの上限判定(設定されていない場合は-1)
            final int alreadySetRetry = (null == alreadySetDto) ? -1 : alreadySetDto.mRetriedCount;
            // After seven consecutive retryTomorrow calls the saved count is 7, so scheduling
            // stops here and the alarm and cache are cleared; a count of -1 (nothing saved) always
            // passes.
            if (7 <= alreadySetRetry) {
                PmoLog.w(TAG, "RETRY_NOTIFICATION_MAX_COUNT <= alreadySetRetry");
                PmoLog.i(TAG, "cancel alarm and delete cache.");
                PullNotificationUtil.cancelAlarm(context, PullNotificationConst.NOTIFICATION_TYPE_RECALL, PullNotificationConst.PENDING_INTENT_REQUEST_CODE_RECALL);
                PullNotificationUtil.deletePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL); // キャッシュ削除
                return false;
            }

            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    // メイン画面表示するか
    private static boolean canNotify(final Context context, final WebRequestManager reqMgr) {
        // Starts as false, so an exception anywhere below means no notification is shown.
        boolean result = false;

        try {
            final AccountManager accountMgr = AccountManager.getInstance(context);
            if (null == accountMgr) {
                throw new Exception("null == accountMgr");
            }
            if (!accountMgr.hasAccessToken()) {
                PmoLog.w(TAG, "not sign-in");
                return false;
            }

            final AccessTokenDto token = accountMgr.getAccessToken();
            // The token is set on the request manager that notifyIfNeeded passes on to
            // getRecallItemsBean, so the later server request is authenticated.
            reqMgr.setAccessToken(token.getAccessToken(), token.getAccessTokenSecret());

            AppSettingStore settings = null;
            // A failure to get the settings store is treated the same as the notification setting
            // being off.
            try {
                settings = AppSettingStore.getInstance(context);
            } catch (Exception e) {
                PmoLog.e(TAG, "settings is null.");
            }

            // 通知機能OFF（OFFの場合はもう新たにアラーム設定しない）
            if (null == settings || !settings.isRecallNotificationEnabled()) {
                PmoLog.i(TAG, "rpb pull notification setting is false.");
                return false;
            }

            final long dbShownOrInstalled = getLastDashboardShownOrInstalledDate(context);
            final long needSpentTime = 604800000L; // 1週間
            // Example: if the dashboard was last shown three days ago, now is earlier than that
            // time plus 604800000 ms (seven days), so the notification is skipped.
            if (System.currentTimeMillis() < dbShownOrInstalled + needSpentTime) {
                // When the debug constant is on, the one-week wait is bypassed and the
                // notification may be shown at once.
                if (!PullNotificationConst.ENABLE_ALARM_DEBUG_MODE) {
                    PmoLog.i(TAG, "now < dbShown + needSpentTime");
                    // Rescheduling here keeps a future alarm in place even though nothing is shown
                    // now.
                    setAlarmIfNeed(context); // 必要以上に短い場合次の期間(週間)の設定
                    return false;
                }
            }

            result = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return result;
    }

    // サーバーから最新データ取得
    private static RecallPlaybackBean getRecallItemsBean(final Context context, final WebRequestManager reqMgr) {
        // bTokenExpired and bNeedRetry are set only in the catch blocks, so a successful, valid
        // response returns the bean unchanged.
        boolean bNeedRetry = false;
        boolean bTokenExpired = false;
        RecallPlaybackBean recallPlaybackBean = null;

        try {
            final String YYYYMMDD_FORMAT = "yyyy-MM-dd";
            // Locale.ENGLISH keeps the date text in plain ASCII digits whatever the device locale
            // is.
            final String date = new SimpleDateFormat(YYYYMMDD_FORMAT, Locale.ENGLISH).format(new Date());
            final Locale pmoLocale = LocaleUtil.getAppLocale(context);
            final String country = pmoLocale.getCountry();
            final String language = pmoLocale.getLanguage();
            final int limit = 30;
            final int[] partialIdList = PullNotificationConst.WEB_REQUEST_RECALL_ITEM_PARTIAL_ID_LIST;
            final Object userData = null; // user data set object

            // The null callback means the result is read synchronously through the returned
            // future.
            final WebRequestFuture<RecallItemsResult> reqFuture = reqMgr.postRecallItemsRequest(date, country, language, limit, partialIdList, userData, null); // no callback

            // Blocks for at most 30 seconds; a timeout lands in the generic catch and schedules a
            // retry.
            final RecallItemsResult result = reqFuture.getResult(30L, TimeUnit.SECONDS);
            // An empty or null item list passes construction but is rejected by the check below,
            // which throws and so leads to a retry.
            recallPlaybackBean = new RecallPlaybackBean(result.mType, result.mDescription, result.mItemList);

            // 破損チェック
            if (!validateRecallItemsBean(recallPlaybackBean)) {
                throw new Exception("recallPlaybackBean is invalid.");
            }

        } catch (ExecutionException execption) {
            PmoLog.e(TAG, execption);
            // ExecutionException wraps the server error, so only a TOKEN_EXPIRED cause skips the
            // retry.
            bTokenExpired = isTokenExpiredException(execption); // Note: Future#getResultでスローされる
            bNeedRetry = !bTokenExpired;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            bNeedRetry = true;
        }

        // Token expiry cancels the alarm and cache without retrying, because further requests
        // would fail the same way; any other failure retries in one day. Both paths return null.
        if (bTokenExpired) {
            PmoLog.e(TAG, "onTokenExpired");
            cancelNotification(context, false); // no retry
            recallPlaybackBean = null;
        } else if (bNeedRetry) {
            retryTomorrow(context);
            recallPlaybackBean = null;
        }

        return recallPlaybackBean;
    }

    // リコールアイテム情報破損チェック
    private static boolean validateRecallItemsBean(final RecallPlaybackBean recallPlaybackBean) {
        boolean result = false;

        // Both a null bean and a null item list count as invalid.
        if (null == recallPlaybackBean || null == recallPlaybackBean.getRecallItems()) {
            PmoLog.e(TAG, "bean is invalid.");
            return result;
        }
        // リコールアイテムが0の場合は無効
        if (0 >= recallPlaybackBean.getRecallItems().size()) {
            PmoLog.e(TAG, "bean.getRecallItems().size() <= 0");
            return result;
        }

        result = true;
        return result;
    }

    // 表示アイテムを取得
    private static ContentDto getNotifiedItem(final RecallPlaybackBean bean) {
        // Picks the highest-scoring landscape item (width at least height after rotation), falling
        // back to the highest-scoring item of any shape. Ties keep the earlier item because only a
        // strictly higher score replaces it. Example: items A (portrait, 9), B (landscape, 5) and
        // C (landscape, 7) give C, even though A scores highest.
        ContentDto result = null;
        ContentDto allOpTopItem = null;
        ContentDto landOpTopItem = null;

        final List<ContentDto> list = bean.getRecallItems();

        for (final ContentDto content : list) {

            // アイテムのwidthやheightが正しくないものは比較探索しない
            if (!ContentHelper.canFetchThumbnail(content) || null == content.mScore) {
                PmoLog.e(TAG, "content is invalid.");
                continue;
            }

            // 画像回転による「横幅」「縦幅」を取得
            Pair<Integer, Integer> whPair;
            // Raw width and height are used unless the item can rotate and has an orientation;
            // otherwise the rotated size decides landscape versus portrait.
            if (!content.canRotate() || null == content.mThumbnailOrientation) {
                whPair = new Pair<Integer, Integer>(content.mWidth, content.mHeight);
            } else {
                whPair = OrientationUtil.getRotatedSize(content.mWidth, content.mHeight, content.mThumbnailOrientation, content.canRotate());
            }

            final int w = whPair.first;
            final int h = whPair.second;

            // 横アイコン
            if (h <= w) {
                if (null == landOpTopItem) {
                    landOpTopItem = content;
                } else if (landOpTopItem.mScore < content.mScore) {
                    landOpTopItem = content;
                }
            }
            // 縦横共用アイコン
            if (null == allOpTopItem) {
                allOpTopItem = content;
            } else if (allOpTopItem.mScore < content.mScore) {
                allOpTopItem = content;
            }

        } // end of for

        // Null is returned only when every item was skipped above.
        if (null != landOpTopItem) {
            // 横長があればそちらをリターン
            result = landOpTopItem;
        } else if (null != allOpTopItem) {
            // 無かった場合は縦横共用
            result = allOpTopItem;
        } else {
            PmoLog.e(TAG, "invalid sequence.");
            result = null;
        }

        return result;
    }

    // ノーティフィケーション表示
    private static void showNotification(final Context context, final Bitmap bmpLargeIcon, final Bitmap bmpBigPicture, final RecallPlaybackBean bean) {
        // The application context is used for resources, the intent and the builder, so the
        // notification does not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        final CharSequence messageTitle = appContext.getText(R.string.str_notification_remember_this);
        final String summaryText = getRecallTypeString(context, bean);
        final String descriptionText = getDescriptionText(context, bean);
        final int notifyHour = NotificationHelper.getCurrentHour();

        // The tap intent opens StartupActivity with the recall bean and the hour the notification
        // was shown, and FLAG_ACTIVITY_CLEAR_TOP is set on it.
        final Intent intent = new Intent(appContext, StartupActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_RECALL_PLAY_BACK")
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_RECALL_DATA", bean)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", 6)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", notifyHour);
        // Request code 5 identifies this pending intent when NotificationHelper creates it.
        final PendingIntent contentIntent = NotificationHelper.getPendingIntentForActivity(appContext, 5, intent);

        final NotificationCompat.Builder noteCompatBuilder = new NotificationCompat.Builder(appContext);
        noteCompatBuilder
                .setTicker(messageTitle)
                .setContentTitle(messageTitle)
                .setContentText(descriptionText)
                .setSmallIcon(NotificationHelper.getSmallAppIconResId())
                .setColor(NotificationHelper.getLargeIconBgColor(appContext))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        final android.app.Notification noteObj;
        // The big picture style is used only on JellyBean or later with both bitmaps present;
        // otherwise a plain notification is built.
        if (DeviceUtil.hasJellyBean() && null != bmpLargeIcon && null != bmpBigPicture) {
            noteCompatBuilder.setLargeIcon(bmpLargeIcon);
            final NotificationCompat.BigPictureStyle noteStyle = new NotificationCompat.BigPictureStyle(noteCompatBuilder);
            noteStyle.bigPicture(bmpBigPicture);
            noteStyle.setBigContentTitle(messageTitle);
            // In big picture mode the recall type text goes in the summary line, while
            // getDescriptionText gives the generic app string for the content text.
            noteStyle.setSummaryText(summaryText);
            noteObj = noteStyle.build();
        } else {
            // None "Large Picture" Mode
            if (null != bmpLargeIcon) {
                noteCompatBuilder.setLargeIcon(bmpLargeIcon);
            } else {
                // When no large icon could be made, the app's own large icon is used instead.
                noteCompatBuilder.setLargeIcon(NotificationHelper.getLargeAppIcon(appContext));
            }
            noteObj = noteCompatBuilder.build();
        }
        // Notification.ID_PULL_NOTIFICATION is the same id that cancelNotification dismisses.
        Notification.show(appContext, Notification.ID_PULL_NOTIFICATION, noteObj);

        // 通知表示イベント送信
        final Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        // The analytics event records the notification type and the hour it was shown, using the
        // same hour placed in the intent.
        contextData.put("ShowNotificationType", "Recall_Playback");
        contextData.put("ShowNotificationHour", String.valueOf(notifyHour));
        SiteCatalystHelper.sendEvent("ShowNotification", contextData);
    }

    private static String getDescriptionText(final Context context, final RecallPlaybackBean bean) {
        final String descriptionText;
        // On JellyBean and later the content text is the generic app string; on earlier versions,
        // which have no big picture summary, the recall type text is shown instead.
        if (DeviceUtil.hasJellyBean()) {
            descriptionText = context.getString(R.string.str_common_pm_playmemoriesonline);
        } else {
            descriptionText = getRecallTypeString(context, bean);
        }
        return descriptionText;
    }

    private static String getRecallTypeString(final Context context, final RecallPlaybackBean recallPlaybackBean) {
        final String result;

        // 破損チェック(表示上問題が出ないように）
        if (null == recallPlaybackBean || TextUtils.isEmpty(recallPlaybackBean.getDescription())) {
            PmoLog.e(TAG, "recallData is invalid.");
            result = context.getString(R.string.str_common_pm_playmemoriesonline);
        } else if (RecallItemsResult.RECALL_TYPE_RANDOM == recallPlaybackBean.getRecallType().intValue()) {
            result = context.getString(R.string.str_common_pm_playmemoriesonline);
        } else {
            result = recallPlaybackBean.getDescription();
        }

        return result;
    }


    // アラーム設定
    private static void setAlarm(final Context context, final long setTime, final int retriedCount) {
        // The DTO is saved only when the alarm was registered, so the cache never names an alarm
        // that failed to register.
        final boolean isSet = PullNotificationUtil.setAlarm(context, setTime, PullNotificationConst.NOTIFICATION_TYPE_RECALL, PullNotificationConst.PENDING_INTENT_REQUEST_CODE_RECALL);
        if (isSet) {
            PullNotificationUtil.savePullNotificationDto(new PullNotificationDto(setTime, retriedCount), PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL);
        }
    }

    // リトライ設定
    private static void retryTomorrow(final Context context) {
        try {
            // リトライカウントの取得(Alermが設定されている場合取得する)
            final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto(PullNotificationConst.FILE_NAME_PULLNOTIFICATION_RECALL);
            // Without a saved DTO the count starts at 0; for example a saved count of 2 gives a
            // new alarm saved with 3, while the log prints the previous count.
            final int retriedCount = (null != alreadySetDto) ? alreadySetDto.mRetriedCount : 0;
            // アラーム設定（リトライは１日後）
            final long setMillis = System.currentTimeMillis() + 86400000L;
            setAlarm(context, setMillis, retriedCount + 1);
            PmoLog.i(TAG, "set alarm after 1 day. retriedCount = " + retriedCount);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // アラーム設定時間を取得
    private static long getAlarmTimeInMillis(final Context context) {
        final String TAG_FUNC = "set getLastDashbordShownTimeInMillis.";
        PmoLog.i(TAG, TAG_FUNC);

        long setMillis = 0L;
        // The generator is seeded with the current time and passed to PullNotificationUtil, which
        // uses it to randomize the alarm time.
        final Random randAlarm = new Random(System.currentTimeMillis());

        // DashbordShownTimeかアプリ初回起動時刻を取得
        long latestTime = getLastDashboardShownOrInstalledDate(context);

        // 計算上アラームをセットすべき時刻が(next < bootTime)の場合現在時刻から設定(Caution!)
        final long lastTimeAddedOneWeek = latestTime + 604800000L;
        final long bootTime = System.currentTimeMillis();
        // Example: if the dashboard was last shown ten days ago, that time plus seven days is
        // already past, so now becomes the base; if it was shown two days ago, the earlier time
        // stays the base.
        if (lastTimeAddedOneWeek < bootTime) {
            latestTime = bootTime;
        }

        // The base time, the random source and the value 7 are handed to PullNotificationUtil,
        // which computes the final alarm time.
        setMillis = PullNotificationUtil.getAlarmTimeInMillis(context, randAlarm, latestTime, 7);

        PmoLog.i(TAG, "alarm time = " + PullNotificationUtil.forDebugGetTimeString(setMillis));
        return setMillis;
    }

    private static long getLastDashboardShownOrInstalledDate(final Context context) {
        // Dashbordを最後に表示した日時を取得
        long lastDashbordShownTime = PullNotificationUtil.getLastDashboardShownTimeInMillis(context);
        // A stored time of zero or less means the dashboard has never been shown, so the install
        // time is used as the base instead.
        if (0L >= lastDashbordShownTime) {
            // Dashbord未表示の場合はアプリのインストール日時を使用
            lastDashbordShownTime = PullNotificationUtil.getInstalledTimeInMillis(context);
        }
        return lastDashbordShownTime;
    }


    // Note: Future#getResultがスローするので原因を辿って判定
    // ログイン必要性(表示再開）判定
    private static boolean isTokenExpiredException(final ExecutionException execException) {
        // True only when the wrapped cause is a WebRequestException with status TOKEN_EXPIRED; a
        // null exception, a null cause or any other status gives false.
        boolean result = false;

        Throwable cause = null;
        if (null != execException) {
            cause = execException.getCause();
        }

        if (null != cause && cause instanceof WebRequestException) {
            final WebRequestException wre = (WebRequestException) cause;
            final WebRequestManager.ResponseStatus rstatus = wre.getResponseStatus();
            if (WebRequestManager.ResponseStatus.TOKEN_EXPIRED == rstatus) {
                result = true;
            }
        }
        return result;
    }

}

/*
 * Schedules, fires and cancels a repeating "recall" pull notification. An alarm time is chosen
 * from the last dashboard-shown time (or the install time), registered through
 * PullNotificationUtil under the NOTIFICATION_TYPE_RECALL action with request code 2, and saved
 * together with a retry count in pull_notification_recall.ser, which restoreAlermByFileCache reads
 * to register the alarm again. notifyIfNeed checks sign-in, the user setting and a one-week gap
 * since the dashboard was last shown. It then requests recall items, picks one item, fetches its
 * thumbnails, stores the next alarm time and sends an analytics event. A failed fetch reschedules
 * one day later with the retry count raised, and once the count reaches 7 isNeedAlermSet cancels
 * the alarm and deletes the file.
 */
package com.draratro.pmo.pmoa.pullnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.dashboard.RecallPlaybackBean;
import com.draratro.pmo.pmoa.notification.NotificationUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageSize;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageFetcher;
import com.draratro.pmo.pmoa.util.BitmapUtil;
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

public class PullNotificationRecall {

    private static final String TAG = "PullNotificationRecall";

    /**
     * Every public method logs and returns at once when this is null, so an instance built with a
     * null context does nothing.
     */
    private Context mContext = null;

    public PullNotificationRecall(final Context context) {
        mContext = context;
    }

    /**
     * Ignores any stored alarm time: a null dto is passed to getAlermTimeInMillis, so a fresh time
     * is derived from the dashboard or install base and the retry count starts again at 0.
     */
    public void setAlermIfNeed() {
        if (null == mContext) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        // Read only so isNeedAlermSet can see the stored retry count and enforce the limit of 7.
        final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto("pull_notification_recall.ser");

        if (!isNeedAlermSet(mContext, alreadySetDto)) {
            PmoLog.i(TAG, "!isNeedAlermSet()");
            return;
        }

        final long alermTime = getAlermTimeInMillis(mContext, null);
        setAlerm(mContext, alermTime, 0);
    }

    /**
     * Registers the alarm again from the saved file, keeping its time and retry count, and does
     * nothing when the file is missing or holds a time of zero or less.
     */
    public void restoreAlermByFileCache() {
        if (null == mContext) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto("pull_notification_recall.ser");
        if (null == alreadySetDto
                || alreadySetDto.mAlermSetTime <= 0) {
            PmoLog.i(TAG, "not set alarm. alreadySetDto is empty.");
            return;
        }

        final long nowTime = System.currentTimeMillis();
        // In release mode getAlermTimeInMillis returns the dto's time as is, so this replacement
        // is what keeps a stale time from being registered.
        if (alreadySetDto.mAlermSetTime < nowTime) {
            // 過去時間になっていたらalermTimeInMillisに現在時間をセット
            alreadySetDto.mAlermSetTime = nowTime;
        }

        final long alermTime = getAlermTimeInMillis(mContext, alreadySetDto);
        // Carrying the stored count forward keeps the seven-retry limit in force after the alarm
        // is registered again.
        final int retriedCount = (null != alreadySetDto ? alreadySetDto.mRetriedCount : 0);
        setAlerm(mContext, alermTime, retriedCount);
    }

    /**
     * Each step returns early on failure. The data and image helpers schedule their own next-day
     * retry, or a full cancel on token expiry, while a null picked item returns here without
     * rescheduling.
     */
    public void notifyIfNeed() {
        if (null == mContext) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        final WebRequestManager reqMgr = PullNotificationUtil.getWebRequestManager(mContext);
        if (null == reqMgr) {
            PmoLog.e(TAG, "reqMgr is null.");
            return;
        }

        if (!canShowNotify(mContext, reqMgr)) {
            PmoLog.i(TAG, "!canShowNotify()");
            return;
        }

        // The bean is already null on any failure inside getRecallItemsBean, so this check mainly
        // guards the list before an item is chosen.
        final RecallPlaybackBean rpbBean = getRecallItemsBean(mContext, reqMgr);
        if (!validateRecallItemsBean(rpbBean)) {
            PmoLog.e(TAG, "rpbBean is invalid.");
            return;
        }

        final ContentDto recallItem = getNotifiedItem(rpbBean);
        if (null == recallItem) {
            PmoLog.e(TAG, "recallItem is null.");
            return;
        }

        final Bitmap largeIconImage = getLargeIconImage(mContext, reqMgr, recallItem);
        if (null == largeIconImage) {
            PmoLog.e(TAG, "largeIconImage is null.");
            return;
        }

        Bitmap bigPictureImage = null;
        // Below Jelly Bean no big picture is fetched, and showNotification receives null for it.
        if (DeviceUtil.hasJellyBean()) {
            bigPictureImage = getBigPictureImage(mContext, reqMgr, recallItem);
            if (null == bigPictureImage) {
                PmoLog.e(TAG, "bigPictureImage is null.");
                return;
            }
        }

        showNotification(mContext, largeIconImage, bigPictureImage, rpbBean);
    }

    /**
     * Cancels the recall alarm (same action and request code 2 that setAlerm registers) and
     * deletes its file. It is also called with false from getRecallItemsBean on token expiry,
     * leaving any shown notification with id 3 in place.
     */
    public void cancelNotification(final boolean deleteShownNotification) {
        if (null == mContext) {
            PmoLog.e(TAG, "mContext is null.");
            return;
        }

        PmoLog.i(TAG, "cancel notification.");

        PullNotificationUtil.cancelAlerm(mContext, "com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_RECALL", 2);
        PullNotificationUtil.deletePullNotificationDto("pull_notification_recall.ser");

        if (deleteShownNotification) {
            NotificationUtil.cancelNotification(mContext, 3);
        }
    }

    // ------------------------------------------------------------------------

    private boolean isNeedAlermSet(final Context context, final PullNotificationDto alreadySetDto) {
        // Returns true only when signed in and the stored retry count is below 7. For example, a
        // count of 6 gives true, while 7 cancels the alarm, deletes the file and gives false. Any
        // exception also gives false, so no new alarm is set.
        boolean result = false;

        try {
            final AccountManager accountMgr = AccountManager.getInstance();
            if (null == accountMgr) {
                // Thrown only to reach the catch below, which logs it and leaves the result false.
                throw new Exception("null == accountMgr");
            }
            if (!accountMgr.hasAccessToken()) {
                PmoLog.i(TAG, "not signin");
                return result;
            }

            if (null != alreadySetDto
                    && 7 <= alreadySetDto.mRetriedCount) {
                PmoLog.w(TAG, "RETRY_NOTIFICATION_MAXCOUNT <= alreadySetRetry");

                // アラームを消して、ファイルも消す
                PmoLog.i(TAG, "cancel alerm and delete cache.");
                PullNotificationUtil.cancelAlerm(context, "com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_RECALL", 2);
                PullNotificationUtil.deletePullNotificationDto("pull_notification_recall.ser");
                return result;
            }

            result = true; // 有効ですよ設定
        } catch (Exception e) {
            // エラーが発生したら次回の設定はしないので、エラーログ出して無視
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * Also has side effects: it puts the account token on reqMgr and may reschedule the alarm. Any
     * exception yields false without rescheduling.
     */
    private boolean canShowNotify(Context context, WebRequestManager reqMgr) {
        boolean result = false;

        try {
            final AccountManager accountMgr = AccountManager.getInstance();
            if (null == accountMgr) {
                throw new Exception("null == accountMgr");
            }
            if (!accountMgr.hasAccessToken()) {
                PmoLog.w(TAG, "not signin");
                return result;
            }

            final AccessTokenDto token = accountMgr.getAccessToken();
            // The same reqMgr is used afterwards for the recall-items request and both thumbnail
            // fetches, so the token has to be set here before those calls.
            reqMgr.setAccessToken(token.getAccessToken(), token.getAccessTokenSecret());

            AppSettingStore settings = null;
            try {
                settings = AppSettingStore.getInstance();
            } catch (Exception e) {
                PmoLog.e(TAG, "settings is null.");
            }
            // A missing settings store counts the same as the setting being off.
            if (null == settings || !settings.isRecallNotificationEnabled()) {
                PmoLog.i(TAG, "rpb pull notification setting is false.");
                return result;
            }

            // 最後にダッシュボードを表示してから1週間経過しているか確認
            final long dbShown = PullNotificationUtil.getLastDashbordShownTimeInMillis(context);
            final long now = System.currentTimeMillis();
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week. For example, if the dashboard was
            // shown 2 days ago, the alarm moves to 5 days from now. Debug mode skips this wait.
            if (now < dbShown + 604800000L
                    && !PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
                PmoLog.i(TAG, "now < dbShown + needSpentTime");

                final long nextAlermTime = dbShown + 604800000L;
                // The alarm is reset with retry count 0, because waiting out the week is not a
                // failure.
                setAlerm(context, nextAlermTime, 0);
                return result;
            }

            result = true; // 有効ですよ設定
        } catch (Exception e) {
            // エラーが発生したら次回の設定はしないので、エラーログ出して無視
            PmoLog.e(TAG, e);
        }

        return result;
    }

    /**
     * Returns null on any failure. A token-expired failure cancels everything with no retry. All
     * other errors, including an invalid bean, retry tomorrow with the count raised by one.
     */
    private RecallPlaybackBean getRecallItemsBean(final Context context, final WebRequestManager reqMgr) {
        boolean bNeedRetry = false;
        boolean bTokenExpired = false;

        RecallPlaybackBean bean = null;
        try {
            // Locale.ENGLISH keeps the date digits ASCII whatever the device language is.
            String requestTimeString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            Locale pmoLocale = LocaleUtil.getPmoLocale(context);
            String countryCode = pmoLocale.getCountry();
            String languageCode = pmoLocale.getLanguage();
            int[] partialIdList = PullNotificationConst.WEBREQUEST_RECALL_ITEM_PARTIALID_LIST;
            WebRequestFuture<RecallItemsResult> future = reqMgr.postRecallItemsRequest(requestTimeString, countryCode, languageCode, 30, partialIdList, null, null);
            // Waits for the result with a 30-second limit. A timeout or any error other than an
            // ExecutionException falls into the generic catch and schedules a retry.
            RecallItemsResult result = future.getResult(30, TimeUnit.SECONDS);

            bean = new RecallPlaybackBean(result.mType, result.mDescription, result.mItemList);
            if (!validateRecallItemsBean(bean)) {
                throw new Exception("recallPlaybackBean is invalid.");
            }
        } catch (ExecutionException e) {
            PmoLog.e(TAG, e);
            // The failure cause decides between the two outcomes: token expiry stops notifications
            // entirely, and every other cause retries tomorrow.
            bTokenExpired = isTokenExpiredEexception(e);
            bNeedRetry = !bTokenExpired;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            bNeedRetry = true;
        }

        // Token expiry is checked first so that it always cancels and never schedules a retry.
        if (bTokenExpired) {
            PmoLog.e(TAG, "onTokenExpired");

            // アラームを消して、ファイルも消す
            cancelNotification(false);
            bean = null;
        } else if (bNeedRetry) {
            retryTommorow(context);
            bean = null;
        }

        return bean;
    }

    /**
     * True only for a non-null bean whose item list is non-null and non-empty.
     */
    private boolean validateRecallItemsBean(RecallPlaybackBean bean) {
        boolean result = false;

        if (null == bean
                || null == bean.getRecallItems()) {
            PmoLog.e(TAG, "bean is invalid.");
        } else if (bean.getRecallItems().size() <= 0) {
            PmoLog.e(TAG, "bean.getRecallItems().size() <= 0");
        } else {
            result = true; // 有効ですよ設定
        }

        return result;
    }

    /**
     * Picks the highest-scoring landscape item, where square counts as landscape because height is
     * not greater than width. It falls back to the highest score overall. The comparison is
     * strict, so on a tie the earlier item is kept. For example, landscape A scoring 5 and
     * portrait B scoring 9 gives A, and with only B present the result is B.
     */
    private static ContentDto getNotifiedItem(final RecallPlaybackBean recallData) {
        ContentDto highScoreItemLand = null;
        ContentDto highScoreItemAll = null;

        List<ContentDto> contents = recallData.getRecallItems();
        for (ContentDto content : contents) {

            // Items without a fetchable thumbnail or without a score are never chosen, since both
            // later steps need them.
            if (!ContentHelper.canFetchThumbnail(content)
                    || null == content.mScore) {
                PmoLog.e(TAG, "content is invalid.");
                continue;
            }

            Pair<Integer, Integer> roatedSize;
            // When the item cannot rotate or has no thumbnail orientation, the stored width and
            // height decide landscape versus portrait as they are.
            if (!content.canRotate()
                    || null == content.mThumbnailOrientation) {
                roatedSize = new Pair<Integer, Integer>(content.mWidth, content.mHeight);
            } else {
                roatedSize = OrientationUtil.getRotatedSize(content.mWidth,
                        content.mHeight,
                        content.mThumbnailOrientation,
                        content.canRotate());
            }
            final int width = roatedSize.first;
            final int height = roatedSize.second;

            if (height <= width) {
                // 横画像はスコアが高いものを選択
                if (null == highScoreItemLand) {
                    highScoreItemLand = content;
                } else if (highScoreItemLand.mScore < content.mScore) {
                    highScoreItemLand = content;
                }
            }

            // 縦横すべての画像の中でもスコアが高いものを記録
            if (null == highScoreItemAll) {
                highScoreItemAll = content;
            } else if (highScoreItemAll.mScore < content.mScore) {
                highScoreItemAll = content;
            }
        }

        if (null != highScoreItemLand) {
            return highScoreItemLand;
        }

        if (null != highScoreItemAll) {
            // 横画像が無い場合は全画像の中でスコアが最も高いものを使う
            return highScoreItemAll;
        }

        // Reached only when every item was skipped by the validity check above.
        PmoLog.e(TAG, "invalid sequence.");
        return null;
    }

    /**
     * Fetches a square thumbnail sized to the large-icon dimension, decodes it at that size and
     * applies the EXIF orientation. Any failed step throws into the catch, and a null result
     * schedules the next-day retry before returning null.
     */
    private static Bitmap getLargeIconImage(final Context context, final WebRequestManager requestManager, final ContentDto item) {
        Bitmap iconImage = null;

        try {
            final int iconPxSize = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size);
            final String requestSize = FetchImageSize.getRequestSizeForSquareThumbnail(iconPxSize);
            final FetchFileResult result = PmoImageFetcher.fetchThumbnailImage(requestManager, item.mId, requestSize);
            // A null result, a status other than SUCCEEDED and missing bytes are all treated as
            // the same failure, and the status is put into the message when one exists.
            if (null == result || result.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED || null == result.binary) {
                throw new IllegalStateException("PmoImageFetcher.fetchThumbnailImage() failed. status:" + (null == result ? null : result.fetchStatus));
            }

            Bitmap decodedImage = BitmapUtil.decodeByteArray(result.binary, iconPxSize, iconPxSize);
            if (null == decodedImage) {
                throw new IllegalStateException("BitmapUtil.decodeByteArray() failed.");
            }

            iconImage = BitmapUtil.applyExifOrientation(decodedImage, item.mThumbnailOrientation);
            if (null == iconImage) {
                throw new IllegalStateException("BitmapUtil.applyExifOrientation() failed.");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (null == iconImage) {
            retryTommorow(context);
        }

        return iconImage;
    }

    /**
     * Same fetch, decode and orient sequence as the large icon, but for a rectangle as wide as the
     * display and as tall as the big-picture dimension. A null result likewise schedules the
     * next-day retry.
     */
    private static Bitmap getBigPictureImage(final Context context, final WebRequestManager requestManager, final ContentDto item) {
        Bitmap picImage = null;

        try {
            final int picPxWidth = getDisplayPxWidth(context);
            final int picPxHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_big_picture_height);
            final String requestSize = FetchImageSize.getRequestSizeForRectangularImage(picPxWidth, picPxHeight);
            final FetchFileResult result = PmoImageFetcher.fetchThumbnailImage(requestManager, item.mId, requestSize);
            if (null == result || result.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED || null == result.binary) {
                throw new IllegalStateException("PmoImageFetcher.fetchThumbnailImage() failed. status:" + (null == result ? null : result.fetchStatus));
            }

            final Bitmap decodedImage = BitmapUtil.decodeByteArray(result.binary, picPxWidth, picPxHeight);
            if (null == decodedImage) {
                throw new IllegalStateException("BitmapUtil.decodeByteArray() failed.");
            }

            picImage = BitmapUtil.applyExifOrientation(decodedImage, item.mThumbnailOrientation);
            if (null == picImage) {
                throw new IllegalStateException("BitmapUtil.applyExifOrientation() failed.");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        if (null == picImage) {
            retryTommorow(context);
        }

        return picImage;
    }

    /**
     * Returns 0 when the window service or display metrics cannot be read.
     */
    private static int getDisplayPxWidth(Context context) {
        int pxWidth = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            pxWidth = displayMetrics.widthPixels;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return pxWidth;
    }

    /**
     * Uses only the current time and the stored file, not the bitmaps or bean passed in. It moves
     * the saved alarm time one repeat interval ahead, keeping an existing retry count or starting
     * at 0, then sends a "ShowNotification" event carrying the type and local hour.
     */
    private static void showNotification(final Context context,
                                         final Bitmap largeIconImage,
                                         final Bitmap bigPictureImage,
                                         final RecallPlaybackBean recallData) {
        final int hour = PullNotificationUtil.getLocalTimeHour(System.currentTimeMillis());
        final long nextTime = System.currentTimeMillis() + getAlermRpeatIntervalInMillis();

        PullNotificationDto dto = PullNotificationUtil.restorePullNotificationDto("pull_notification_recall.ser");
        if (null == dto) {
            dto = new PullNotificationDto(nextTime, 0);
        } else {
            dto.mAlermSetTime = nextTime;
        }
        PullNotificationUtil.savePullNotificationDto(dto, "pull_notification_recall.ser");

        final Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        contextData.put("ShowNotificationType", "RecallPlaybackTest2");
        contextData.put("ShowNotificationHour", String.valueOf(hour));
        SiteCatalystHelper.sendEvent("ShowNotification", contextData);
    }

    /**
     * The dto is saved only after registration succeeds, so the file always describes an alarm
     * that was actually set. The repeat interval is one week in release mode and one hour in debug
     * mode.
     */
    private static void setAlerm(final Context context, final long alermTime, final int retriedCount) {
        final long repeatInterval = getAlermRpeatIntervalInMillis();
        final boolean succeeded =
                PullNotificationUtil.setAlerm(context, alermTime, repeatInterval, "com.draratro.pmo.pmoa.pullnotification.NOTIFICATION_TYPE_RECALL", 2);
        if (succeeded) {
            PullNotificationUtil.savePullNotificationDto(
                    new PullNotificationDto(alermTime, retriedCount),
                    "pull_notification_recall.ser");
        }
    }

    /**
     * Raises the stored retry count by one and sets the alarm 24 hours ahead. For example, a
     * stored count of 6 becomes 7, which makes the next isNeedAlermSet cancel everything. A
     * missing file counts as 0, and exceptions are only logged.
     */
    private static void retryTommorow(final Context context) {
        PmoLog.e(TAG);

        try {
            final PullNotificationDto alreadySetDto = PullNotificationUtil.restorePullNotificationDto("pull_notification_recall.ser");
            final int alreadySetRetry = (null != alreadySetDto ? alreadySetDto.mRetriedCount : 0);
            setAlermForTomorrow(context, alreadySetRetry + 1);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void setAlermForTomorrow(final Context context, final int retriedCount) {
        PmoLog.i(TAG, "set alerm after 1 day. retriiedCount = " + retriedCount);

        // 86400000 ms is 24 × 3600 × 1000, one day from now.
        final long alermTime = System.currentTimeMillis() + 86400000L;
        setAlerm(context, alermTime, retriedCount);
    }

    /**
     * In release mode it returns the stored alarm time when a dto is given. Otherwise it asks
     * PullNotificationUtil for a time based on the last dashboard-shown time, or the install time
     * when that is not positive, together with a random source and 7. Debug mode first honours a
     * debug delay in seconds unless it is -1; for example, 60 gives now plus 60000 ms.
     */
    private static long getAlermTimeInMillis(final Context context, final PullNotificationDto alreadySetDto) {
        long milliSeccond;
        if (!PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
            PmoLog.i(TAG, "release mode.");

            // 前回のアラーム時刻があればそれを利用する.
            if (null != alreadySetDto) {
                PmoLog.i(TAG, "set alreadySetDto.mAlermSetTime.");
                milliSeccond = alreadySetDto.mAlermSetTime;
            } else {
                PmoLog.i(TAG, "set getLastDashbordShownTimeInMillis.");

                final long lastDbShown = PullNotificationUtil.getLastDashbordShownTimeInMillis(context);
                final long baseTime = (0 < lastDbShown ? lastDbShown : PullNotificationUtil.getInstalledTimeInMillis(context));
                // Seeded with the current time, so each call can give a different alarm time.
                final Random rand = new Random(System.currentTimeMillis());
                milliSeccond = PullNotificationUtil.getAlermTimeInMillis(context, rand, baseTime, 7);
            }
        } else {
            PmoLog.i(TAG, "enable debug mode.");

            final int second = PullNotificationUtil.forDebugGetPullNotificationSetTime();
            if (-1 != second) {
                PmoLog.i(TAG, "set forDebugGetPullNotificationSetTime.");
                milliSeccond = System.currentTimeMillis() + (second * 1000L);
            } else if (null != alreadySetDto) {
                PmoLog.i(TAG, "set alreadySetDto.mAlermSetTime.");
                milliSeccond = alreadySetDto.mAlermSetTime;
            } else {
                PmoLog.i(TAG, "set getLastDashbordShownTimeInMillis.");

                final long lastDbShown = PullNotificationUtil.getLastDashbordShownTimeInMillis(context);
                final long baseTime = (0 < lastDbShown ? lastDbShown : PullNotificationUtil.getInstalledTimeInMillis(context));
                final Random rand = new Random(System.currentTimeMillis());
                milliSeccond = PullNotificationUtil.getAlermTimeInMillis(context, rand, baseTime, 7);
            }
        }

        PmoLog.i(TAG, "alerm time = " + PullNotificationUtil.forDebugGetTimeString(milliSeccond));
        return milliSeccond;
    }

    /**
     * Release mode gives 604800 × 1000 = 604800000 ms, and debug mode gives 3600 × 1000 = 3600000
     * ms.
     */
    private static long getAlermRpeatIntervalInMillis() {
        long millSecond;
        if (!PullNotificationConst.ENABLE_ALERM_DEBUG_MODE) {
            PmoLog.i(TAG, "release mode.");
            millSecond = 604800 * 1000L; // 1週間
        } else {
            PmoLog.i(TAG, "enable debug mode.");
            millSecond = 3600 * 1000L; // 1時間
        }

        PmoLog.i(TAG, "repeat time = " + millSecond + " [msec]");
        return millSecond;
    }

    /**
     * True only when the wrapped cause is a WebRequestException whose response status is
     * TOKEN_EXPIRED. A null exception, a null cause or any other cause gives false.
     */
    private static boolean isTokenExpiredEexception(final ExecutionException execException) {
        boolean tokenExpired = false;

        // Account Token 無効化エラーの Exception が ExecutionException に
        // 入れられてくるため、Exception の種類を確認
        Throwable throwable;
        if (null != execException) {
            throwable = execException.getCause();
        } else {
            throwable = null;
        }

        if (null != throwable
                && throwable instanceof WebRequestException){
            WebRequestException wre = (WebRequestException)throwable;
            WebRequestManager.ResponseStatus status = wre.getResponseStatus();
            if (WebRequestManager.ResponseStatus.TOKEN_EXPIRED == status) {
                tokenExpired = true;
            }
        }

        return tokenExpired;
    }
}

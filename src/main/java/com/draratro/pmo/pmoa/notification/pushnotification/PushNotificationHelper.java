/*
 * Static helpers for push notifications: deciding whether GCM registration may start, fetching the
 * GCM token, sending it to the app's API server, and posting a notification for a push.
 * Registration runs as canStartRegistration, then getRegistrationId, then registerToPmoServer, and
 * the last two block on the network. Collection-update pushes fetch the newest item of the named
 * collection, build a tap intent for StartupActivity and go through showBigPictureNotification,
 * which picks a big-picture or icon layout from the images it gets. Each caller builds its own
 * WebRequestManager through getWebReqMgr, waits at most 30 seconds per request, and sends an
 * analytics event after posting.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RegistDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//--------------------------------------------------
// クラス定義
//--------------------------------------------------

public class PushNotificationHelper {

    //--------------------------------------------------
    // 定数定義
    //--------------------------------------------------

    // ロガータグ
    private static final String TAG = "PushNotificationHelper";

    // WebRequest（Web API）実行時のタイムアウト値
    private static final int WEBREQUEST_TIMEOUT_SECOND = 30;

    // WebRequest（コレクションアイテム取得）実行パラメータ
    private static final int WEBREQUEST_COLLECTION_ITEM_INDEX = 0;
    /**
     * Index 0, limit 1 and newest-added-first order make each collection request return at most
     * the single most recently added item.
     */
    private static final int WEBREQUEST_COLLECTION_ITEM_LIMIT = 1;
    private static final String WEBREQUEST_COLLECTION_ITEM_ORDER = "added_date_desc";

    //--------------------------------------------------
    // パブリックメソッド
    //--------------------------------------------------

    // GCM 登録を開始できるかを判定する
    public static boolean canStartRegistration(Context context) {
        // Returns true only when PreferenceStore records agreement to the EULA and PP. Otherwise
        // it logs and returns false, so no token is requested before agreement.
        boolean ret = false;

        if (PreferenceStore.hasEulaPpAgreed(context)) {
            // OK：Eula と PP に同意済み
            ret = true;
        } else {
            // NG：Eula と PP に未同意
            PmoLog.e(TAG, "not register to gcm. because before agreement for Eula and PP");
        }

        return ret;
    }

    // getToken() を呼び出して GCM 登録済み ID を取得する
    // 取得する作業がブロッキング処理のため、呼び出し側でバックグラウンドスレッドから実行すること
    public static String getRegistrationId(Context context) {
        // Returns null whenever the token cannot be obtained, so callers must treat null as
        // failure. Every exception is caught here and reported as an analytics event instead of
        // being thrown.
        String token = null;
        try {
            // Google Play Service の利用可否判定
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // Any status other than SUCCESS, such as Play services missing or out of date, stops
            // here before InstanceID is touched.
            if (resultCode != ConnectionResult.SUCCESS) {
                throw new IllegalStateException("resultCode = " + resultCode);
            }

            // InstanceID オブジェクトを取得する
            InstanceID instanceID = InstanceID.getInstance(context);
            if (instanceID == null) {
                throw new IllegalStateException("instanceID is null.");
            }

            // 登録に必要な値を定義する
            final String SENDER_ID = "YOUR_GCM_SENDER_ID";
            // The token is requested for this sender ID with the GCM instance ID scope and no
            // extra options Bundle.
            final String SC_GCM = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
            final Bundle BUNDLE = null;

            // トークン ID を取得する
            // この作業はブロッキング処理
            token = instanceID.getToken(SENDER_ID, SC_GCM, BUNDLE);
            PmoLog.i(TAG, "token = " + token);

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            // エラーイベントを送信する
            String msg = String.valueOf(e.getMessage());
            Hashtable<String, Object> contextData = new Hashtable<>();
            contextData.put("ErrorGcmRegistration", msg);
            // The failure reason is sent as an analytics event. msg is the text "null" when the
            // exception carries no message.
            SiteCatalystHelper.sendEvent("ErrorGcmRegistration", contextData);
        }
        return token;
    }

    // PMO サーバへ GCM 登録済み ID を登録する
    public static void registerToPmoServer(Context context, String regId)
            throws IllegalStateException, InterruptedException, ExecutionException, TimeoutException {

        // Amazon SNS アプリケーション名が設定されているかをチェックする
        if (TextUtils.isEmpty(PmoApplication.AMAZON_SNS_APPNAME)) {
            // Registration is refused unless PmoApplication.AMAZON_SNS_APPNAME is set. Both an
            // empty value and the literal marker AMAZON_SNS_APPNAME_UNDEFINED count as unset, and
            // the exception reaches the caller.
            throw new IllegalStateException("PmoApplication.AMAZON_SNS_APPNAME is empty.");
        }
        if ("AMAZON_SNS_APPNAME_UNDEFINED".equals(PmoApplication.AMAZON_SNS_APPNAME)) {
            throw new IllegalStateException("PmoApplication.AMAZON_SNS_APPNAME is undefined.");
        }

        // 登録に必要な情報を生成する
        Locale locale               = LocaleUtil.getAppLocale(context);
        String tzId                 = TimeZone.getDefault().getID();
        // The time zone is sent both as its ID and as its raw offset in milliseconds, which leaves
        // out daylight saving; Asia/Tokyo, for example, gives 32400000, which is 9 hours.
        long   tzOffset             = TimeZone.getDefault().getRawOffset();
        String userId				= null;
        // Any failure while reading the account is logged at info level and treated like no
        // sign-in, so the token is then sent without a user ID.
        try {
            AccountManager accountMgr = AccountManager.getInstance(context);
            AccountInfoDto accountInfoDto = accountMgr.getAccountInfo();
            if (accountInfoDto != null) {
                userId = accountInfoDto.mUserId;
            }
        } catch (Exception e) {
            PmoLog.i(TAG, e);
        }
        final String DEVICE_TYPE    = "PlayMemoriesOnlineAndroidClient";
        String       clientVersion  = PackageUtil.getAppVersionName(context);
        // Web API リクエストマネージャを生成する
        WebRequestManager reqMgr = getWebReqMgr(context);
        if (reqMgr == null) {
            throw new IllegalStateException("reqMgr is null.");
        }

        // GCM 登録済み ID をサーバーに登録する
        if (TextUtils.isEmpty(userId)) {
            // With no user ID the token goes through the regist request. A signed-in user instead
            // goes through the update request, which adds userId between country and time zone.
            // Both pass null for the last two arguments.
            PmoLog.i(TAG, "not sign-in.");
            WebRequestFuture<RegistDeviceTokenResult> future = reqMgr.postRegistDeviceTokenRequest(
                    regId,
                    PmoApplication.AMAZON_SNS_APPNAME,
                    locale.getLanguage(),
                    locale.getCountry(),
                    tzId,
                    tzOffset,
                    DEVICE_TYPE,
                    clientVersion,
                    null,
                    null);
            // getResult waits up to 30 seconds. Timeout, interruption and execution failures leave
            // through this method's declared exceptions, and the returned result is not inspected.
            future.getResult(WEBREQUEST_TIMEOUT_SECOND, TimeUnit.SECONDS);

        } else {
            // サインイン済みの場合は、ユーザ ID も接続開始APIに投げる
            PmoLog.i(TAG, "already sign-in.");
            WebRequestFuture<UpdateDeviceTokenResult> future = reqMgr.postUpdateDeviceTokenRequest(
                    regId,
                    PmoApplication.AMAZON_SNS_APPNAME,
                    locale.getLanguage(),
                    locale.getCountry(),
                    userId,
                    tzId,
                    tzOffset,
                    DEVICE_TYPE,
                    clientVersion,
                    null,
                    null);
            // Same 30-second wait and the same exception handling as the anonymous branch.
            future.getResult(WEBREQUEST_TIMEOUT_SECOND, TimeUnit.SECONDS);
        }
    }

    // プッシュ通知を表示する
    public static void showNotifSimultaneous(Context context, PushNotificationDto dto) {
        // Posts a notification built only from the DTO, with no network call. A tap opens mUrl
        // with ACTION_VIEW in whatever activity handles that URI.
        PmoLog.v(TAG);

        // Viewer を開くためのIntentを生成する
        Context appContext = context.getApplicationContext();
        CharSequence appName = NotificationHelper.getAppName(appContext);
        // Here the push message is the title and the app name is the text, the reverse of
        // showBigPictureNotification.
        CharSequence message = dto.mMsg;
        Intent onTapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dto.mUrl));
        // The tap intent is wrapped through NotificationHelper with the same fixed argument 6 that
        // showBigPictureNotification passes.
        PendingIntent contentIntent = NotificationHelper.getPendingIntentForActivity(appContext,
            6, onTapIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
            .setTicker(message)
            .setContentTitle(message)
            .setContentText(appName)
            .setSmallIcon(NotificationHelper.getSmallAppIconResId())
            .setColor(NotificationHelper.getLargeIconBgColor(appContext))
            .setContentIntent(contentIntent)
            .setAutoCancel(true);
        // Lollipop and later get no large icon here; older versions get the app's large icon.
        if (!DeviceUtil.hasLollipop()) {
            // Lollipop 未満の場合のみラージアイコンを設定する
            builder.setLargeIcon(NotificationHelper.getLargeAppIcon(appContext));
        }

        // プッシュ通知を表示する
        Notification.show(appContext, Notification.ID_PUSH_NOTIFICATION, builder.build());

        // イベントを送信する
        Hashtable<String, Object> contextData = new Hashtable<>();
        // The event records type Simultaneous with the push's message ID and date but no hour,
        // unlike the event from the big-picture path.
        contextData.put("ShowNotificationType", "Simultaneous");
        contextData.put("ShowNotificationMsgId", dto.mMsgId);
        contextData.put("ShowNotificationDate", dto.mDate);
        SiteCatalystHelper.sendEvent("ShowGcmNotification", contextData);
    }

    // プッシュ通知を表示する
    // フレンズコレクション更新の場合
    public static void showNotifUpdateFriendsCollection(Context context, PushNotificationDto pushNotifDto)
        throws IllegalArgumentException, IllegalStateException {

        // 引数チェック
        if (context == null) {
            // Null arguments are thrown to the caller as IllegalArgumentException, whereas a
            // missing sign-in below just returns.
            throw new IllegalArgumentException("context is null.");
        }
        if (pushNotifDto == null) {
            throw new IllegalArgumentException("pushNotifDto is null.");
        }

        // アクセストークンがあるかどうかを判定する
        if (!hasAccessToken(context)) {
            // Without an access token nothing is fetched or shown and no event is sent.
            PmoLog.e(TAG, "not sign-in");
            return;
        }

        // Web API リクエストマネージャを生成する
        WebRequestManager reqMgr = getWebReqMgr(context);
        // The steps below block on network calls, so this must run on a background thread. The
        // newest collection item is fetched and may be null if the fetch fails. A StartupActivity
        // intent with FLAG_ACTIVITY_CLEAR_TOP carries the collection ID, message ID, notify type
        // and the hour from getHourInt, and both go to showBigPictureNotification with event type
        // Individual.
        if (reqMgr == null) {
            throw new IllegalStateException("reqMgr is null.");
        }

        // フレンズコレクションの最新のアイテムを取得する
        ContentDto item = getFriendsCollectionItemForDisplay(context, reqMgr, pushNotifDto);

        // 押下時に StartupActivity を起動するための Intent を作成する
        Intent onTapIntent = new Intent(context, StartupActivity.class)
            .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_DETAIL")
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", 7)
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", getHourInt())
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_MSG_ID", pushNotifDto.mMsgId)
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_FRIENDS_COLLECTION_ID", pushNotifDto.mCollectionId)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // プッシュ通知を表示する
        showBigPictureNotification(context, reqMgr, pushNotifDto, item,
                    onTapIntent, "Individual");
    }

    // フレンズコレクションから表示用のアイテムを１つ取得する
    // private メソッドで処理が解り難いが、ブロッキング処理なので呼び出し側でバックグラウンドスレッドから呼ぶこと
    private static ContentDto getFriendsCollectionItemForDisplay(Context context,
                WebRequestManager reqMgr, PushNotificationDto dto) {

        ContentDto item = null;
        // Every failure, including a missing result, an empty list or an item with no ID, ends in
        // the catch and yields null rather than an exception, so the caller must accept a null
        // item.
        try {
            // Web API を実行する
            String albumId = dto.mCollectionId;
            WebRequestFuture<AlbumItemsResult> future = reqMgr.postAlbumItemsRequest(albumId,
                    WEBREQUEST_COLLECTION_ITEM_INDEX,
                    WEBREQUEST_COLLECTION_ITEM_LIMIT,
                    WEBREQUEST_COLLECTION_ITEM_ORDER,
                    null,
                    null);
            // Waits up to 30 seconds for the single newest item of the collection named by
            // mCollectionId.
            AlbumItemsResult result = future.getResult(WEBREQUEST_TIMEOUT_SECOND, TimeUnit.SECONDS);

            // 結果チェック
            if (result == null) {
                throw new IllegalStateException("result is null.");
            }
            if (result.mItemList == null || result.mItemList.size() <= 0) {
                throw new IllegalStateException("result.mItemList is invalid.");
            }

            // 結果へセットする
            item = new ContentDto(result.mItemList.get(0));
            // An item whose mId is empty is rejected the same way as an empty list.
            if (item == null || TextUtils.isEmpty(item.mId)) {
                throw new IllegalStateException("result.mItemList is invalid.");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            item = null;
        }
        return item;
    }

    // プッシュ通知を表示する
    // SS コレクション更新の場合
    public static void showNotifUpdateSsCollection(Context context, PushNotificationDto pushNotifDto)
        throws IllegalArgumentException, IllegalStateException {

        // 引数チェック
        if (context == null) {
            // Same checks as the friends-collection case: null arguments throw, a missing access
            // token just returns.
            throw new IllegalArgumentException("context is null.");
        }
        if (pushNotifDto == null) {
            throw new IllegalArgumentException("pushNotifDto is null.");
        }

        // アクセストークンがあるかどうかを判定する
        if (!hasAccessToken(context)) {
            PmoLog.e(TAG, "not sign-in");
            return;
        }

        // Web API リクエストマネージャを生成する
        WebRequestManager reqMgr = getWebReqMgr(context);
        // The rest mirrors the friends-collection flow, but the item comes from the SS collection
        // in mSsCollectionId and the tap intent uses the SS detail action and ID key.
        if (reqMgr == null) {
            throw new IllegalStateException("reqMgr is null.");
        }

        // SS コレクションの最新のアイテムを取得する
        ContentDto item = getSsCollectionItemForDisplay(context, reqMgr, pushNotifDto);

        // 押下時に StartupActivity を起動するための Intent を作成する
        Intent onTapIntent = new Intent(context, StartupActivity.class)
            .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL")
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", pushNotifDto.mSsCollectionId)
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", 7)
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_MSG_ID", pushNotifDto.mMsgId)
            .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", getHourInt())
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // プッシュ通知を表示する
        showBigPictureNotification(context, reqMgr, pushNotifDto, item,
                    onTapIntent, "Individual");
    }

    // SS コレクションから表示用のアイテムを１つ取得する
    // private メソッドで処理が解り難いが、ブロッキング処理なので呼び出し側でバックグラウンドスレッドから呼ぶこと
    private static ContentDto getSsCollectionItemForDisplay(Context context,
                WebRequestManager reqMgr, PushNotificationDto dto) {

        ContentDto item = null;
        // Mirrors getFriendsCollectionItemForDisplay with the SS collection request, so any
        // failure likewise yields null.
        try {
            // Web API を実行する
            String ssColleId = dto.mSsCollectionId;
            WebRequestFuture<SsCollectionItemsResult> future = reqMgr.postSsCollectionItemsRequest(ssColleId,
                    WEBREQUEST_COLLECTION_ITEM_INDEX,
                    WEBREQUEST_COLLECTION_ITEM_LIMIT,
                    WEBREQUEST_COLLECTION_ITEM_ORDER,
                    null,
                    null);
            SsCollectionItemsResult result = future.getResult(WEBREQUEST_TIMEOUT_SECOND, TimeUnit.SECONDS);

            // 結果チェック
            if (result == null) {
                throw new IllegalStateException("result is null.");
            }
            if (result.mItemList == null || result.mItemList.size() <= 0) {
                throw new IllegalStateException("result.mItemList is invalid.");
            }

            // 結果へセットする
            item = new ContentDto(result.mItemList.get(0));
            if (item == null || TextUtils.isEmpty(item.mId)) {
                throw new IllegalStateException("result.mItemList is invalid.");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            item = null;
        }
        return item;
    }

    //--------------------------------------------------
    // プライベートメソッド
    //--------------------------------------------------

    // ビッグピクチャ形式のプッシュ通知を表示する
    private static void showBigPictureNotification(
            Context context, WebRequestManager reqMgr, PushNotificationDto pushNotifDto,
            ContentDto item, Intent onTapIntent, String siteCatalystEventType)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {

        // onTapIntent の null チェックを行う
        if (onTapIntent == null) {
            // A null tap intent is rejected before anything is posted, while a null item is passed
            // on to fetchBigPicture.
            throw new NullPointerException("onTapIntent == null");
        }

        // プッシュ通知を表示するための Builder クラスを作成する
        Context appContext = context.getApplicationContext();
        // The title is the app name and the text is the push message, the reverse of
        // showNotifSimultaneous.
        CharSequence appName = NotificationHelper.getAppName(appContext);
        CharSequence message = pushNotifDto.mMsg;
        PendingIntent contentIntent = NotificationHelper.getPendingIntentForActivity(appContext,
            6, onTapIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
            .setTicker(message)
            .setContentTitle(appName)
            .setContentText(message)
            .setSmallIcon(NotificationHelper.getSmallAppIconResId())
            .setColor(NotificationHelper.getLargeIconBgColor(appContext))
            .setContentIntent(contentIntent)
            .setAutoCancel(true);

        // プッシュ通知表示用のビッグピクチャと（ビッグピクチャから生成した）ラージアイコン画像を取得する
        Bitmap bmpLargeIcon = null;
        // fetchBigPicture gets the picture for item through reqMgr. When it yields null, no large
        // icon is derived from it, and the app icon is used below.
        Bitmap bmpBigPicture = NotificationHelper.fetchBigPicture(context, reqMgr, item);
        if (bmpBigPicture != null) {
            bmpLargeIcon = NotificationHelper.createLargeIconFromBigPicture(context, bmpBigPicture);
        }

        // イメージ取得結果によってビッグリッチ形式にするかアイコン形式にするかを振り分ける
        android.app.Notification notification = null;
        // The big-picture style needs Jelly Bean or later and both bitmaps. A picture fetched on
        // an older device still shows as the large icon, while a failed fetch or a failed icon
        // creation falls back to the app icon.
        if (DeviceUtil.hasJellyBean() && (bmpLargeIcon != null) && (bmpBigPicture != null)) {
            // ★ビッグ形式でプッシュ通知を表示する

            // ビルダーを「ビッグリッチ」形式で生成する
            builder.setLargeIcon(bmpLargeIcon);
            // The style wraps the same builder, so the large icon, ticker and tap intent set above
            // stay. The expanded view repeats the app name as title and the message as summary.
            NotificationCompat.BigPictureStyle bigPictureStyle =
                new NotificationCompat.BigPictureStyle(builder);
            bigPictureStyle.bigPicture(bmpBigPicture);
            bigPictureStyle.setBigContentTitle(appName);
            bigPictureStyle.setSummaryText(message);
            notification = bigPictureStyle.build();

        } else {
            // ★アイコン形式でプッシュ通知を表示する

            if (bmpLargeIcon != null) {
                // ビルダーを「イメージ＋テキスト」形式で生成する
                builder.setLargeIcon(bmpLargeIcon);
            } else {
                // ビルダーを「ラージアイコン＋テキスト」形式で生成する
                builder.setLargeIcon(NotificationHelper.getLargeAppIcon(appContext));
            }
            notification = builder.build();
        }

        // プッシュ通知を表示する
        Notification.show(appContext, Notification.ID_PUSH_NOTIFICATION, notification);

        // イベントを送信する
        // 現在時間を取得する
        int nowHour = NotificationHelper.getCurrentHour();
        // The event records the given type, the hour from NotificationHelper.getCurrentHour
        // (separate from getHourInt, which feeds the intent extra), the message ID and the date.
        Hashtable<String, Object> contextData = new Hashtable<>();
        contextData.put("ShowNotificationType", siteCatalystEventType);
        contextData.put("ShowNotificationHour", String.valueOf(nowHour));
        contextData.put("ShowNotificationMsgId", pushNotifDto.mMsgId);
        contextData.put("ShowNotificationDate", pushNotifDto.mDate);
        SiteCatalystHelper.sendEvent("ShowGcmNotification", contextData);
    }

    // アクセストークンがあるかを判定する。
    private static boolean hasAccessToken(Context context) {
        boolean hasToken = false;
        // Any exception from the account manager counts as having no token, so the caller skips
        // the notification.
        try {
            AccountManager accountMgr = AccountManager.getInstance(context);
            hasToken = (accountMgr != null) && accountMgr.hasAccessToken();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return hasToken;
    }

    // 現在時間を取得する
    private static int getHourInt() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Returns the hour of day in the device's default time zone, from 0 to 23; 14:30, for
        // example, gives 14.
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    // Web API を実行するためのオブジェクトを返す
    private static WebRequestManager getWebReqMgr(Context context) {
        String apiServerUrl = PmoApplication.API_SERVER_URL;
        String userAgentStr = PmoUserAgent.getPmoUserAgent(context);
        // A fresh manager is built on every call from the API server URL, this app's user agent
        // and a fixed third argument of 1.
        WebRequestManager reqMgr = new WebRequestManager(apiServerUrl, userAgentStr, 1);

        // アクセストークンをセットする
        try {
            // The access token is attached only when account info exists. Any failure is logged,
            // and the manager is still returned without a token.
            AccountManager accountManager = AccountManager.getInstance(context);
            AccountInfoDto accountInfoDto = accountManager.getAccountInfo();
            if (accountInfoDto != null) {
                AccessTokenDto accessTokenDto = accountManager.getAccessToken();
                reqMgr.setAccessToken(accessTokenDto.getAccessToken(), accessTokenDto.getAccessTokenSecret());
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return reqMgr;
    }
}

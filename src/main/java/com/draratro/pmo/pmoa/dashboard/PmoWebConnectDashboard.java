/*
 * Fetches the data behind each dashboard section through the inherited request manager and hands
 * every outcome to the one registered PmoResponseListener. Each post path first checks that the
 * request manager and the listener are present. The recall and cover paths also answer NOT_FOUND
 * through a posted Handler message when there is no access token; otherwise a request goes out
 * with this object, or an anonymous listener, as callback. The response handlers check context,
 * status and result, build a RecallPlaybackBean or a DashboardItemBean tagged with an int type,
 * and call a notify method. Some handlers first chain further requests: paging through library
 * items or album lists, fetching one album's picture item, or waiting for two group-collection
 * answers and merging them.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RecallItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumPictureItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RecallItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.CoverItemResultBase;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SharedAlbumItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * PCS_REST API通信データ取得処理(UiThread)
 */
class PmoWebConnectDashboard extends PmoWebImageCache implements
        UserAlbumsListener,
        FriendsAlbumsListener,
        RecallItemsListener,
        AlbumPictureItemListener,
        LibraryItemsListener,
        LibraryItemsCoverItemListener,
        UserAlbumsCoverItemListener,
        FriendsAlbumsCoverItemListener {

    private static final String TAG = "PmoWebConnectDashboard";

    /**
     * コンストラクタ
     *
     * @param aCallerActivity 呼び出し元Activity
     */
    public PmoWebConnectDashboard(PmoBaseActivity aCallerActivity) {
        // The caller activity goes straight to the image-cache superclass. setPmoResponseListener
        // must be called before any post method, because each post method throws
        // IllegalStateException while no listener is set.
        super(aCallerActivity);
    }

    /**
     * PmoResponseListenerの登録
     *
     * @param aPmoResponseListener 登録するリスナ
     */
    public void setPmoResponseListener(PmoResponseListener aPmoResponseListener) {
        // Replaces any earlier listener. Passing null makes later post calls throw, while
        // responses still in flight are then dropped by the notify methods.
        mPmoResponseListener = aPmoResponseListener;
    }

    /**
     * The single consumer of every notification from this class. It is read when a response
     * arrives, not when the request is sent, so the listener current at that moment receives the
     * result.
     */
    private PmoResponseListener mPmoResponseListener = null;

    /**
     * アルバムデータ取得リスナ
     */
    public interface PmoResponseListener {

        /**
         * Recallの取得後に呼び出されるメソッド。<br>
         * 主に、UI表示スレッドでのUI更新処理を行う
         *
         * @param aResponse       レスポンスコード
         * @param aPlaybackBean    取得データ
         */
        void onRecallItemsFetched(final WebRequestManager.ResponseStatus aResponse, final RecallPlaybackBean aPlaybackBean);

        /**
         * 各種アイテムの取得後に呼び出されるメソッド。<br>
         * 主に、UI表示スレッドでのUI更新処理を行う
         *
         * @param aType         取得データの種別
         * @param aResponse       レスポンスコード
         * @param aDashboardItem    取得データ
         */
        void onDashboardItemFetched(final int aType, final WebRequestManager.ResponseStatus aResponse, final DashboardItemBean aDashboardItem);
    }

    /*
     * Recallの取得後に呼び出されるメソッド。<br>
     * 主に、UI表示スレッドでのUI更新処理を行う
     *
     * @param status レスポンスコード
     * @param data   取得データ
     */
    public void notifyRecallItemsFetched(final WebRequestManager.ResponseStatus status, final RecallPlaybackBean data) {
        // A response can arrive after the listener was cleared, so a null listener silently drops
        // the result instead of failing inside a network callback.
        if (mPmoResponseListener != null) {
            mPmoResponseListener.onRecallItemsFetched(status, data);
        }
    }

    /*
     * データ取得後に呼び出されるメソッド。<br>
     * 主に、UI表示スレッドでのUI更新処理を行う
     *
     * @param aType     取得データの種別
     * @param aResponse   レスポンスコード
     * @param aData     取得データ
     */
    public void notifyDashboardItemFetched(final int aType, final WebRequestManager.ResponseStatus aResponse, final DashboardItemBean aData) {
        // Same null guard as the recall notification. The int type passes through unchanged, so
        // the listener can tell which section the bean belongs to.
        if (mPmoResponseListener != null) {
            mPmoResponseListener.onDashboardItemFetched(aType, aResponse, aData);
        }
    }

    //============================================================================================================================================
    // Recall
    /**
     * Recallデータの取得リクエスト
     *
     */
    public void postRecallItemsRequest(final Context aContext) throws IllegalStateException {

        // Logs only the tag, which marks the start of the recall request in the log.
        PmoLog.d(TAG);

        // Checked before the login test, so a missing request manager fails at once even for a
        // logged-out user.
        PmoVerifier.verifyRequestManager(mRequestManager);

        // Refusing to send without a listener keeps a response from arriving with nobody to
        // receive it. The exception reaches the caller synchronously, before any request is sent.
        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // ログイン状態確認
        final AccountManager accountManager = AccountManager.getInstance(aContext);
        // Without an access token the request is never sent, and the caller still gets exactly one
        // recall callback, as it would after a real response.
        if (!accountManager.hasAccessToken()) {
            // ログインしていない場合は直ぐにNOT_FOUNDで返す
            final Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, so the callback runs on a later
            // turn of that thread's message loop, after this method has returned. The caller
            // therefore sees the same asynchronous order as with a network response, with
            // NOT_FOUND and a null bean.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyRecallItemsFetched(WebRequestManager.ResponseStatus.NOT_FOUND, null);
                }
            });
            return;
        }

        // 本日の日付
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Today's date in the device's default time zone, formatted as yyyy-MM-dd. Locale.ENGLISH
        // keeps the digits ASCII whatever the device language.
        String targetDate = sdf.format(new Date());
        // ロケール情報
        final Locale locale = LocaleUtil.getAppLocale(aContext);
        // Country and language come from the app's chosen locale, not the system one, so the
        // recall content follows the language set inside the app.
        final String country = locale.getCountry();
        // The request then asks for 30 items with a fixed list of field ids and no user data. The
        // answer comes back through onRecallItemsResponse, because this object is passed as
        // listener.
        final String lang = locale.getLanguage();
        // 取得数
        final int COUNTS = 30;
        // 取得コンテキスト要素
        final int[] PARTIAL_IDS = {146, 147, 85, 98, 100, 101, 102, 104, 73, 74, 77, 81, 103, 106, 113, 121, 111, 110};

        // Recallデータの取得
        mRequestManager.postRecallItemsRequest(targetDate, country, lang, COUNTS, PARTIAL_IDS, null, this);
    }

    /**
     * The answer to postRecallItemsRequest. It always ends in exactly one notifyRecallItemsFetched
     * call, with a bean only on success.
     */
    @Override
    public void onRecallItemsResponse(final RecallItemsContext aContext,
                                      final WebRequestManager.ResponseStatus aStatus, final RecallItemsResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        // Starts as the transport status and is changed only for an empty list or a failed check.
        WebRequestManager.ResponseStatus status = aStatus;

        // Stays null in every outcome except a non-empty item list, so a NOT_FOUND or error
        // notification carries no bean.
        RecallPlaybackBean dashboardItem = null;

        try {

            // Context, status and result are checked in this order, and the first check that
            // throws skips bean creation and goes to the catch block.
            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            // A null list and an empty list are treated alike. For example, a SUCCEEDED response
            // with zero items is reported as NOT_FOUND with a null bean.
            if (aResult.mItemList != null && !aResult.mItemList.isEmpty()) {

                // データを作成
                dashboardItem = new RecallPlaybackBean(aResult.mType, aResult.mDescription, aResult.mItemList);

            } else {
                // アイテム情報なし
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            // A failed transport status is passed on as it is. A SUCCEEDED status whose content
            // failed a check becomes UNKNOWN, so the listener never sees SUCCEEDED without data.
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyRecallItemsFetched(status, dashboardItem);

    }

    //============================================================================================================================================
    // アルバムのカバー写真
    /**
     * インポートアイテム
     *
     * @param aContext アプリケーションコンテキスト
     */
    public void postCoverItemRequestForAll(final Context aContext) throws IllegalStateException {

        // Logs the tag at the start of the cover request whose notifications use type 2.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // ログイン状態確認
        final AccountManager accountManager = AccountManager.getInstance(aContext);
        // Unlike the recall path, a logged-out user gets NOT_FOUND together with an empty
        // DashboardItemBean(2) rather than null, matching what an ALBUM_NOT_FOUND answer produces
        // below.
        if (!accountManager.hasAccessToken()) {
            // ログインしていない場合はNOT_FOUNDで返す
            final Handler handler = new Handler();
            // Deferred through the calling thread's Looper, like the recall path, so the
            // notification arrives after this method returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDashboardItemFetched(2, WebRequestManager.ResponseStatus.NOT_FOUND, new DashboardItemBean(2));
                }
            });
            return;
        }

        // The user, friends and library cover requests all send this same list of field ids. The
        // album-orientation request sends the same seven values in a different order.
        final int[] PARTIAL_IDS = {144, 68, 143, 141, 221, 64, 155};

        // 要求
        mRequestManager.postLibraryItemsCoverItemRequest(PARTIAL_IDS, null, this);
    }

    /**
     * The answer to postCoverItemRequestForAll. Every path ends in one type-2 notification.
     */
    @Override
    public void onLibraryItemsCoverItemResponse(final LibraryItemsCoverItemContext aContext,
                                                final WebRequestManager.ResponseStatus aStatus, final LibraryItemsCoverItemResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            // A null cover result would make the switch below throw NullPointerException, so it is
            // rejected here with a clearer message. Both lead to the catch block.
            if (aResult.mCoverItemResult == null) {
                throw new IllegalStateException("mCoverItemResult == null");
            }

            // Only SUCCEEDED with an item produces a filled bean, and only ALBUM_NOT_FOUND
            // produces an empty one. Every other value ends in the catch block.
            switch (aResult.mCoverItemResult) {
                case SUCCEEDED:
                    if (aResult.mItem == null) {
                        throw new IllegalStateException("item == null");
                    }
                    // データを作成
                    dashboardItem = new DashboardItemBean(2, aResult.mItem);
                    break;
                // The status is lowered to NOT_FOUND and an empty bean is still sent, so the
                // listener gets a type-2 bean even though nothing is shown.
                case ALBUM_NOT_FOUND:
                    // 非表示扱い
                    status = WebRequestManager.ResponseStatus.NOT_FOUND;
                    dashboardItem = new DashboardItemBean(2);
                    break;
                // Unlike the user and friends cover handlers, this one counts a missing cover item
                // as an error. With a SUCCEEDED transport status the listener receives UNKNOWN and
                // a null bean.
                case COVER_ITEM_NOT_FOUND:
                    throw new IllegalStateException("COVER_ITEM_NOT_FOUND");
                default:
                    throw new IllegalStateException("unknown result: " + aResult.mCoverItemResult);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            // Same mapping as in every handler here: a failed transport status stays, and a
            // SUCCEEDED one becomes UNKNOWN.
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(2, status, dashboardItem);

    }

    /**
     * 自分のコレクション
     *
     * @param aContext アプリケーションコンテキスト
     */
    public void postCoverItemRequestForMyCollections(final Context aContext) throws IllegalStateException {

        // Same flow as the type-2 cover request, but for user albums, with notifications of type
        // 3.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // ログイン状態確認
        final AccountManager accountManager = AccountManager.getInstance(aContext);
        // A logged-out user gets NOT_FOUND with an empty DashboardItemBean(3), posted to a later
        // turn of the message loop.
        if (!accountManager.hasAccessToken()) {
            // ログインしていない場合はNOT_FOUNDで返す
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDashboardItemFetched(3, WebRequestManager.ResponseStatus.NOT_FOUND, new DashboardItemBean(3));
                }
            });
            return;
        }

        // Same field id list as the other cover requests.
        final int[] PARTIAL_IDS = {144, 68, 143, 141, 221, 64, 155};

        // 要求
        mRequestManager.postUserAlbumsCoverItemRequest(PARTIAL_IDS, null, this);
    }

    /**
     * The answer to postCoverItemRequestForMyCollections. It always notifies type 3, whatever the
     * outcome.
     */
    @Override
    public void onUserAlbumsCoverItemResponse(final UserAlbumsCoverItemContext aContext,
                                              final WebRequestManager.ResponseStatus aStatus, final UserAlbumsCoverItemResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            if (aResult.mCoverItemResult == null) {
                throw new IllegalStateException("mCoverItemResult == null");
            }

            // The three named cases give three outcomes: a filled bean, NOT_FOUND with an empty
            // bean, or the original status with a null bean.
            switch (aResult.mCoverItemResult) {
                case SUCCEEDED:
                    if (aResult.mItem == null) {
                        throw new IllegalStateException("item == null");
                    }
                    // データを作成
                    dashboardItem = new DashboardItemBean(3, aResult.mItem);
                    break;
                case ALBUM_NOT_FOUND:
                    // 非表示扱い
                    status = WebRequestManager.ResponseStatus.NOT_FOUND;
                    dashboardItem = new DashboardItemBean(3);
                    break;
                // The status stays as received, normally SUCCEEDED, but the bean is null. The
                // listener has to tell this apart from an error by the status, not by the bean.
                case COVER_ITEM_NOT_FOUND:
                    // 空データ扱い(アルバムは存在するが、中にアイテムがない場合)
                    dashboardItem = null;
                    break;
                default:
                    throw new IllegalStateException("unknown result: " + aResult.mCoverItemResult);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(3, status, dashboardItem);

    }

    /**
     * フレンズのコレクション
     *
     * @param aContext アプリケーションコンテキスト
     */
    public void postCoverItemRequestForFriendsCollections(final Context aContext) throws IllegalStateException {

        // Same flow for friends' albums, with notifications of type 4.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // ログイン状態確認
        final AccountManager accountManager = AccountManager.getInstance(aContext);
        // A logged-out user gets NOT_FOUND with an empty DashboardItemBean(4), delivered through
        // the Handler.
        if (!accountManager.hasAccessToken()) {
            // ログインしていない場合はNOT_FOUNDで返す
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDashboardItemFetched(4, WebRequestManager.ResponseStatus.NOT_FOUND, new DashboardItemBean(4));
                }
            });
            return;
        }

        final int[] PARTIAL_IDS = {144, 68, 143, 141, 221, 64, 155};

        // 要求
        mRequestManager.postFriendsAlbumsCoverItemRequest(PARTIAL_IDS, null, this);
    }

    /**
     * The answer to postCoverItemRequestForFriendsCollections. It mirrors the user-album handler,
     * with type 4.
     */
    @Override
    public void onFriendsAlbumsCoverItemResponse(final FriendsAlbumsCoverItemContext aContext,
                                                 final WebRequestManager.ResponseStatus aStatus, final FriendsAlbumsCoverItemResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            if (aResult.mCoverItemResult == null) {
                throw new IllegalStateException("mCoverItemResult == null");
            }

            switch (aResult.mCoverItemResult) {
                case SUCCEEDED:
                    if (aResult.mItem == null) {
                        throw new IllegalStateException("item == null");
                    }
                    // データを作成
                    dashboardItem = new DashboardItemBean(4, aResult.mItem);
                    break;
                case ALBUM_NOT_FOUND:
                    // 非表示扱い
                    status = WebRequestManager.ResponseStatus.NOT_FOUND;
                    dashboardItem = new DashboardItemBean(4);
                    break;
                // As for the user's own albums, an existing album without items keeps the received
                // status and sends a null bean.
                case COVER_ITEM_NOT_FOUND:
                    // 空データ扱い(アルバムは存在するが、中にアイテムがない場合)
                    dashboardItem = null;
                    break;
                default:
                    throw new IllegalStateException("unknown result: " + aResult.mCoverItemResult);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(4, status, dashboardItem);

    }

    /**
     * グループコレクション
     *
     * @param aContext アプリケーションコンテキスト
     */
    public void postCoverItemRequestForSsCollections(final Context aContext) throws IllegalStateException {

        // The group-collection cover needs two answers, one for the user's own collections and one
        // for friends', and notifies type 5 only after both have arrived.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // ログイン状態確認
        final AccountManager accountManager = AccountManager.getInstance(aContext);
        // A logged-out user gets NOT_FOUND with an empty DashboardItemBean(5), and neither request
        // is sent.
        if (!accountManager.hasAccessToken()) {
            // ログインしていない場合はNOT_FOUNDで返す
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDashboardItemFetched(5, WebRequestManager.ResponseStatus.NOT_FOUND, new DashboardItemBean(5));
                }
            });
            return;
        }

        // 両方リクエストしてからでないと、どっちが表示されるべきなのか判断つかない
        final ArrayList<GroupCollectionCoverResult> resultList = new ArrayList<>(2);

        // The first request's anonymous listener adds its answer, marked isHost = true, to the
        // shared resultList. Whichever of the two callbacks adds the second entry triggers the
        // merge, so arrival order does not matter.
        mRequestManager.postUserSsCollectionCoverItemRequest(null, new UserSsCollectionCoverItemListener() {
            @Override
            public void onTokenExpired() {
                // The three lifecycle callbacks are forwarded to this object, so these requests
                // get the same token-expiry and begin/end handling as the requests that pass this
                // directly.
                PmoWebConnectDashboard.this.onTokenExpired();
            }

            @Override
            public void onEndRequest() {
                PmoWebConnectDashboard.this.onEndRequest();
            }

            @Override
            public void onBeginRequest() {
                PmoWebConnectDashboard.this.onBeginRequest();
            }

            @Override
            public void onUserSsCollectionCoverItemResponse(final UserSsCollectionCoverItemContext aContext, final WebRequestManager.ResponseStatus aStatus, final UserSsCollectionCoverItemResult aResult) {

                // Both stay null when a check throws. The entry is still added, so the merge
                // always receives two entries and can read the transport status of a failed side.
                CoverItemResultBase.CoverItemResultStatus result = null;
                LibraryItem item = null;

                try {

                    // These checks come from PmoSsVerifier, not PmoVerifier, and the context is
                    // not checked. A failure is only logged and does not stop the entry from being
                    // recorded.
                    PmoSsVerifier.verifyResponseStatus(aStatus);

                    PmoSsVerifier.verifyRequestResult(aResult);

                    result = aResult.mCoverItemResult;
                    item = aResult.mItem;

                } catch (Exception ex) {
                    PmoLog.e(TAG);
                }

                // Added even on failure, so the count reaches 2. If an entry were left out, the
                // merge would never run and the listener would never be notified.
                resultList.add(new GroupCollectionCoverResult(aStatus, result, item, true));
                // Exactly two requests are sent, so the size reaches 2 once, when the later of the
                // two answers arrives.
                if (resultList.size() == 2) {
                    onGroupCollectionsCoverItemFetched(resultList);
                }
            }
        });
        // The friends-side request mirrors the user-side one, with its entry marked isHost =
        // false.
        mRequestManager.postFriendsSsCollectionCoverItemRequest(null, new FriendsSsCollectionCoverItemListener() {
            @Override
            public void onTokenExpired() {
                PmoWebConnectDashboard.this.onTokenExpired();
            }

            @Override
            public void onEndRequest() {
                PmoWebConnectDashboard.this.onEndRequest();
            }

            @Override
            public void onBeginRequest() {
                PmoWebConnectDashboard.this.onBeginRequest();
            }

            @Override
            public void onFriendsSsCollectionCoverItemResponse(final FriendsSsCollectionCoverItemContext aContext, final WebRequestManager.ResponseStatus aStatus, final FriendsSsCollectionCoverItemResult aResult) {

                CoverItemResultBase.CoverItemResultStatus result = null;
                LibraryItem item = null;

                try {

                    PmoSsVerifier.verifyResponseStatus(aStatus);

                    PmoSsVerifier.verifyRequestResult(aResult);

                    result = aResult.mCoverItemResult;
                    item = aResult.mItem;

                } catch (Exception ex) {
                    PmoLog.e(TAG);
                }

                // Once both answers are present, the entry added here lets
                // onGroupCollectionsCoverItemFetched decide which side's cover, if any, is shown.
                resultList.add(new GroupCollectionCoverResult(aStatus, result, item, false));
                if (resultList.size() == 2) {
                    onGroupCollectionsCoverItemFetched(resultList);
                }
            }
        });
    }

    /**
     * Holds one side's answer for the merge: the transport status, the cover result, the cover
     * item, and whether it came from the user's own collections.
     */
    static class GroupCollectionCoverResult {
        public WebRequestManager.ResponseStatus response;
        public CoverItemResultBase.CoverItemResultStatus result;
        public LibraryItem item;
        /**
         * True for the user's own collections. When both sides return an item, the merge prefers
         * the entry with this flag.
         */
        public boolean isHost;

        public GroupCollectionCoverResult(final WebRequestManager.ResponseStatus aResponse, final CoverItemResultBase.CoverItemResultStatus aResult, final LibraryItem aItem, final boolean aIsHost) {
            response = aResponse;
            result = aResult;
            item = aItem;
            isHost = aIsHost;
        }
    }

    /**
     * Merges the two group-collection answers into one type-5 notification. One successful side is
     * enough, and an item from the user's own side wins over one from friends.
     */
    private void onGroupCollectionsCoverItemFetched(final ArrayList<GroupCollectionCoverResult> aResultList) {

        // status becomes SUCCEEDED as soon as either side's transport succeeded. error keeps the
        // last failed transport status, which is reported only when neither side succeeded.
        WebRequestManager.ResponseStatus status = WebRequestManager.ResponseStatus.UNKNOWN;
        WebRequestManager.ResponseStatus error = WebRequestManager.ResponseStatus.UNKNOWN;
        CoverItemResultBase.CoverItemResultStatus result = null;
        LibraryItem item = null;
        DashboardItemBean dashboardItem = null;

        try {

            // Guards the two-entry rule. With any other count the listener receives UNKNOWN and a
            // null bean.
            if (aResultList == null || aResultList.size() != 2) {
                throw new IllegalStateException("illegal resultList");
            }

            // request状態
            result = CoverItemResultBase.CoverItemResultStatus.SUCCEEDED;
            item = null;
            // Entries are read in arrival order. result starts as SUCCEEDED, and the first
            // non-SUCCEEDED result other than COVER_ITEM_NOT_FOUND replaces it.
            for (GroupCollectionCoverResult data : aResultList) {
                if (data != null) {

                    // リクエストエラー
                    if (data.response != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        // A failed side is skipped entirely, so its result and item are ignored
                        // even when they are set.
                        error = data.response;
                        continue;
                    }

                    // リクエスト成功
                    status = WebRequestManager.ResponseStatus.SUCCEEDED;

                    // 結果
                    if(data.result != CoverItemResultBase.CoverItemResultStatus.SUCCEEDED) {
                        // A null result with a SUCCEEDED transport reaches this switch and throws
                        // NullPointerException. Because status is already SUCCEEDED at that point,
                        // the catch block reports UNKNOWN.
                        switch (data.result) {
                            case ALBUM_NOT_FOUND:
                                result = data.result;
                                continue;
                            case COVER_ITEM_NOT_FOUND:
                                // A missing cover item on one side leaves result unchanged, so the
                                // other side alone decides the outcome.
                                continue;
                            default:
                                // Any other non-success result is recorded, and it still counts as
                                // success later if the other side supplies an item.
                                result = data.result;
                                continue;
                        }
                    }

                    // アイテムあり
                    if (data.item != null) {

                        // 初回アイテムの場合
                        if (item == null) {
                            // The first item seen is kept, whichever side it came from.
                            item = data.item;
                            continue;
                        }

                        // ホストアイテムならそれをとる
                        if (data.isHost) {
                            // The user's own item replaces one kept earlier. For example, friends'
                            // item F arriving first and then the user's item U gives U. U arriving
                            // first and F second also gives U, because F is neither first nor from
                            // the host.
                            item = data.item;
                            continue;
                        }

                        // 既にアイテムを取得済みで、ホストアイテムでなければ無視
                    }
                }
            }

            // アイテムがあると強制的に成功とする
            if (item != null) {
                // An item from either side overrides a failure recorded from the other. For
                // example, user ALBUM_NOT_FOUND plus a friends item gives SUCCEEDED with that
                // item.
                result = CoverItemResultBase.CoverItemResultStatus.SUCCEEDED;
            }

            // Neither transport succeeded, so the last failed status is reported. The catch block
            // keeps it, because it is not SUCCEEDED.
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = error;
                throw new IllegalStateException("status: " + status);
            }

            // When both sides report COVER_ITEM_NOT_FOUND, result is still SUCCEEDED with no item,
            // so the item == null check throws and the listener receives UNKNOWN.
            switch (result) {
                case SUCCEEDED:
                    if (item == null) {
                        throw new IllegalStateException("item == null");
                    }
                    // データを作成
                    dashboardItem = new DashboardItemBean(5, item);
                    break;
                case ALBUM_NOT_FOUND:
                    status = WebRequestManager.ResponseStatus.NOT_FOUND;
                    dashboardItem = new DashboardItemBean(5);
                    break;
                case COVER_ITEM_NOT_FOUND:
                    // 空データ扱い(アルバムは存在するが、中にアイテムがない場合)
                    dashboardItem = null;
                    break;
                default:
                    throw new IllegalStateException("unknown result: " + result);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            // Only a SUCCEEDED status is lowered to UNKNOWN. A transport error kept from the
            // entries is passed on unchanged.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 結果通知
        notifyDashboardItemFetched(5, status, dashboardItem);
    }

    //============================================================================================================================================
    // 日付アイテム(最近撮影したデータ)
    /**
     * 日付アイテムを取得
     */
    public void postDateItemsRequest() throws IllegalStateException {

        // Requests the most recently recorded library items. Unlike the cover paths, there is no
        // access-token check, and the result is notified as type 2.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // A page holds 5 items. The response handler keeps asking for further pages of the same
        // size until it finds a usable item.
        final int COUNT = 5;

        final String mediaType = "all";
        final int index = 0;
        // Newest recorded items come first, so the first usable item found is the latest one.
        final String orderBy = "recorded_date_desc";
        final int[] PARTIAL_IDS = {101, 104, 77, 81, 103, 113, 121};
        // Starts at index 0. Later pages are requested from onLibraryItemsResponse using values
        // read back from the context.
        mRequestManager.postLibraryItemsRequest(mediaType, index, COUNT, orderBy, PARTIAL_IDS, null, this);
    }

    /**
     * Scans one page for an item whose thumbnail can be fetched. If there is none, it requests the
     * next page and sends no notification for this one.
     */
    @Override
    public void onLibraryItemsResponse(final LibraryItemsContext aContext,
                                       final WebRequestManager.ResponseStatus aStatus, final LibraryItemsResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            final List<LibraryItem> items = aResult.mItemList;
            // A null list is an error, while an empty list below means there are no more items.
            if (items == null) {
                throw new IllegalStateException("itemList == null");
            }

            // An empty page, whether the first or a later one, ends the search with NOT_FOUND and
            // an empty type-2 bean.
            if (!items.isEmpty()) {

                // 取得できたアイテムに表示するものがなかった場合、次ページを取得する
                for (final LibraryItem item : items) {
                    // 取得済みアイテムに表示可能な対象があるかチェック
                    if (item != null && ContentHelper.canFetchThumbnail(new ContentDto(item))) {
                        // データを作成
                        dashboardItem = new DashboardItemBean(2, item);
                        // The first usable item in list order wins, and the rest of the page is
                        // not checked.
                        break;
                    }
                }

                // 表示可能なものがない場合は、次ページを要求
                if (dashboardItem == null) {

                    // Re-checked because the next page is sent from inside the callback.
                    if (mRequestManager == null) {
                        throw new IllegalStateException("mRequestManager == null");
                    }

                    // The next page reuses type, limit, order and field ids from the context. For
                    // example, index 0 with limit 5 is followed by index 5, then 10.
                    mRequestManager.postLibraryItemsRequest(aContext.getType(), aContext.getIndex() + aContext.getLimit(), aContext.getLimit(),
                            aContext.getOrderBy(), aContext.getPartialIdList(), null, this);
                    return;
                }

            } else {
                // アイテム情報なし
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
                // Sent with NOT_FOUND, so the section receives an empty bean rather than null.
                dashboardItem = new DashboardItemBean(2);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(2, status, dashboardItem);

    }

    //============================================================================================================================================
    // ユーザーアルバムアイテム(自分のアルバム写真)
    /**
     * ユーザーアルバムの写真を取得
     */
    public void postUserAlbumItemRequest() throws IllegalStateException {
        // ユーザーアルバム一覧を取得
        postUserAlbumItemRequest(0);
    }

    /**
     * Lists the user's albums from aIndex onward. It is also called with albumIndex + 1 when
     * fetching a chosen album's item fails, which restarts the listing just past that album.
     */
    private void postUserAlbumItemRequest(final int aIndex) throws IllegalStateException {

        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        final int COUNT = 5;

        final int index = aIndex;
        final int limit = COUNT;
        final String order = "modified_date_desc";
        // Five albums per page, most recently modified first. The answer arrives in
        // onUserAlbumsResponse.
        mRequestManager.postUserAlbumsRequest(index, limit, order, null, this);
    }

    /**
     * Picks the first album on the page that has an id and a non-zero item count, then fetches its
     * picture item as type 3.
     */
    @Override
    public void onUserAlbumsResponse(final UserAlbumsContext aContext,
                                     final WebRequestManager.ResponseStatus aStatus, final UserAlbumsResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            // A null total is an error, while zero total albums is reported as NOT_FOUND below.
            if (aResult.mTotalAlbums == null) {
                throw new IllegalStateException("result.mTotalAlbums == null");
            }

            if (aResult.mTotalAlbums != 0) {
                final List<AlbumItem> albumList = aResult.mAlbumList;
                if (albumList == null) {
                    throw new IllegalStateException("albumList == null");
                }

                // 表示可能なアルバムを取得
                String albumId = null;
                int i = 0;
                final int size = albumList.size();
                // i is declared outside the loop, so after the break it still holds the chosen
                // album's position within this page.
                for (; i < size; i++) {
                    final AlbumItem albumItem = albumList.get(i);
                    if (albumItem != null) {
                        // アルバムID/アイテム数の有無チェック
                        if (!TextUtils.isEmpty(albumItem.mId) && (albumItem.mTotalItems != null) && (albumItem.mTotalItems != 0)) {
                            // 表示可
                            albumId = albumItem.mId;
                            break;
                        }
                    }
                }

                if (albumId != null) {
                    // Turns the page position into a position in the whole list. For example, page
                    // index 5 with i = 2 gives 7, so a failed fetch restarts the listing at 8.
                    final int albumIndex = aContext.getIndex() + i;
                    // 表示可能なものがあった場合は、そのアルバムアイテムを取得
                    postAlbumOrientationRequest(3, albumId, albumIndex);
                    // No notification here. The result, or a retry from the next album, comes
                    // through onAlbumPictureItemResponse.
                    return;
                }

                // No album on this page has an id and items, so while albums remain past this page
                // the next page is requested and nothing is notified yet. For example, index 5
                // with limit 5 is followed by index 10. Past the total it ends with NOT_FOUND.
                if (mRequestManager == null) {
                    throw new IllegalStateException("mRequestManager == null");
                }

                // 表示可能なものがなかったので、再度アルバムを要求
                if (aContext.getIndex() + aContext.getLimit() < aResult.mTotalAlbums) {
                    // Asks for the next page with the same limit and order, and notification waits
                    // for that answer.
                    mRequestManager.postUserAlbumsRequest(aContext.getIndex() + aContext.getLimit(), aContext.getLimit(), aContext.getOrderBy(), null, this);
                    return;
                }
                // Past the total with no usable album, the section is reported empty with type 3.
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
                dashboardItem = new DashboardItemBean(3);

            } else {
                // アルバム情報なし
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
                dashboardItem = new DashboardItemBean(3);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(3, status, dashboardItem);

    }

    /**
     * アルバムの縦横向きのみを取得
     *
     * @param aDashboardId    該当カテゴリーのID
     * @param aAlbumId   取得対象アルバムID
     * @param aIndex     アルバム一覧のインデックス情報
     * @throws IllegalStateException
     */
    private void postAlbumOrientationRequest(final int aDashboardId, final String aAlbumId, final int aIndex) throws IllegalStateException {

        // Fetches one album's picture item for dashboard type 3 or 4, and remembers type and index
        // in the request's user data so the shared response handler can tell the two apart.
        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        // The same seven field ids as the cover requests, in a different order.
        final int[] PARTIAL_IDS = {144, 68, 143, 141, 155, 221, 64};

        final String albumId = aAlbumId;
        // Travels as user data and comes back through aContext.getUserData(). It is the only way
        // the shared handler learns the dashboard type and where to resume.
        final AlbumInfo userData = new AlbumInfo(aDashboardId, aIndex);    // アルバム情報を持っておく
        mRequestManager.postAlbumPictureItemRequest(albumId, PARTIAL_IDS, userData, this);
    }

    /**
     * Shared by the user-album and friends-album paths. On success it notifies the stored type; on
     * failure it restarts that path's album listing one past the failed album.
     */
    @Override
    public void onAlbumPictureItemResponse(final AlbumPictureItemContext aContext,
                                           final WebRequestManager.ResponseStatus aStatus, final AlbumPictureItemResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        // Stays -1 when the context check or the user data fails, and the notification then
        // carries type -1.
        int dashboardId = -1;

        // Stays -1 in those same cases, which turns off the retry below.
        int albumIndex = -1;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            // The instanceof test is false for null, so the explicit null test adds nothing to the
            // result. A non-AlbumInfo value is rejected before it is cast.
            final Object object = aContext.getUserData();
            if ((object == null) || !(object instanceof AlbumInfo)) {
                throw new IllegalStateException("invalid object");
            }

            // Type and index are read before the status and result checks, so a later failure
            // still knows which listing to resume.
            final AlbumInfo albumInfo = (AlbumInfo)object;
            dashboardId = albumInfo.dashboardId;
            albumIndex = albumInfo.albumIndex;

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            // A missing item and an item without a usable thumbnail both throw, and both lead to
            // the retry with the next album.
            if (aResult.mItem != null) {
                // The same usability test as for library items, so only items whose thumbnail can
                // be fetched are shown.
                if (ContentHelper.canFetchThumbnail(new ContentDto(aResult.mItem))) {
                    // データを作成
                    dashboardItem = new DashboardItemBean(dashboardId, aResult.mItem);
                } else {
                    throw new IllegalStateException("invalid item");
                }

            } else {
                // アイテム情報なし
                throw new IllegalStateException("item == null");
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            // This mapped status is notified only when no retry is started below.
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }

            // アルバムデータの取得に失敗した場合あるいはアイテムに有効な情報が含まれていなかった場合、次のアルバムデータを取得する
            if (albumIndex >= 0) {
                // Retry failures, such as a missing listener, are only logged, and control falls
                // through to notify the mapped status.
                try {
                    // Only types 3 and 4 have a listing to resume. Any other stored type is logged
                    // and notified.
                    switch (dashboardId) {
                        case 3:
                            // The return skips the notification, so the listener hears only the
                            // outcome of the restarted listing. Each failed album moves the start
                            // one place further, and the listing ends with NOT_FOUND once the
                            // total is passed.
                            postUserAlbumItemRequest(albumIndex + 1);
                            return;
                        case 4:
                            postFriendAlbumItemRequest(albumIndex + 1);
                            return;
                        default:
                            // Falls through to notify with the mapped status and this unexpected
                            // type.
                            PmoLog.e("invalid type: " + dashboardId);
                            break;
                    }

                } catch (Exception aEx) {
                    PmoLog.e(TAG, ex);
                }
            }
        }

        // 通知
        notifyDashboardItemFetched(dashboardId, status, dashboardItem);

    }

    /**
     * The user data attached to an album picture item request: the dashboard type that gets
     * notified and the album's position in the full album list.
     */
    private static class AlbumInfo {
        public int dashboardId;
        public int albumIndex;

        public AlbumInfo(final int aDashboardId, final int aIndex) {
            dashboardId = aDashboardId;
            albumIndex = aIndex;
        }
    }

    //============================================================================================================================================
    // フレンズアルバムアイテム
    /**
     * フレンズアルバムの写真を取得
     */
    public void postFriendAlbumItemRequest() throws IllegalStateException {
        // フレンズアルバム一覧を取得
        postFriendAlbumItemRequest(0);
    }

    /**
     * Lists friends' albums from aIndex onward, five per page by modified date. It is also called
     * with albumIndex + 1 to skip an album whose item could not be used.
     */
    private void postFriendAlbumItemRequest(final int aIndex) throws IllegalStateException {

        PmoLog.d(TAG);

        PmoVerifier.verifyRequestManager(mRequestManager);

        if (mPmoResponseListener == null) {
            throw new IllegalStateException("mPmoResponseListener == null");
        }

        final int COUNT = 5;

        final int index = aIndex;
        final int limit = COUNT;
        final String order = "modified_date_desc";
        // The answer arrives in onFriendsAlbumsResponse, which mirrors the user-album handler with
        // type 4.
        mRequestManager.postFriendsAlbumsRequest(index, limit, order, null, this);
    }

    /**
     * Picks the first friends' album with an id and items, then fetches its picture item as type
     * 4. If the page has none, it pages on until the total.
     */
    @Override
    public void onFriendsAlbumsResponse(final FriendsAlbumsContext aContext,
                                        final WebRequestManager.ResponseStatus aStatus, final FriendsAlbumsResult aResult) {

        PmoLog.d(TAG, "ResponseStatus:" + aStatus);

        WebRequestManager.ResponseStatus status = aStatus;

        DashboardItemBean dashboardItem = null;

        try {

            PmoVerifier.verifyRequestContext(aContext);

            PmoVerifier.verifyResponseStatus(aStatus);

            PmoVerifier.verifyRequestResult(aResult);

            // A null total is an error, while zero albums is reported as NOT_FOUND with an empty
            // type-4 bean.
            if (aResult.mTotalAlbums == null) {
                throw new IllegalStateException("result.mTotalAlbums == null");
            }

            if (aResult.mTotalAlbums != 0) {
                // SharedAlbumItem entries are read through their AlbumItem type, so the same id
                // and item-count test as for the user's own albums applies.
                final List<SharedAlbumItem> albumList = aResult.mAlbumList;
                if (albumList == null) {
                    throw new IllegalStateException("albumList == null");
                }

                // 表示可能なアルバムを取得
                String albumId = null;
                int i = 0;
                final int size = albumList.size();
                for (; i < size; i++) {
                    // The first album with a non-empty id and a non-zero item count is chosen, and
                    // i keeps its position within the page.
                    final AlbumItem albumItem = albumList.get(i);
                    if (albumItem != null) {
                        // アルバムID/アイテム数の有無チェック
                        if (!TextUtils.isEmpty(albumItem.mId) && (albumItem.mTotalItems != null) && (albumItem.mTotalItems != 0)) {
                            // 表示可
                            albumId = albumItem.mId;
                            break;
                        }
                    }
                }

                if (albumId != null) {
                    // Page index plus position gives the album's place in the whole list, which is
                    // used to resume after a failed fetch.
                    final int albumIndex = aContext.getIndex() + i;
                    // 表示可能なものがあった場合は、そのアルバムアイテムを取得
                    postAlbumOrientationRequest(4, albumId, albumIndex);
                    return;
                }

                // Same paging as for the user's own albums, using postFriendsAlbumsRequest and
                // notifying type 4.
                if (mRequestManager == null) {
                    throw new IllegalStateException("mRequestManager == null");
                }

                // 表示可能なものがなかったので、再度アルバムを要求
                if (aContext.getIndex() + aContext.getLimit() < aResult.mTotalAlbums) {
                    // The next page reuses limit and order from the context, and notification
                    // waits for its answer.
                    mRequestManager.postFriendsAlbumsRequest(aContext.getIndex() + aContext.getLimit(), aContext.getLimit(), aContext.getOrderBy(), null, this);
                    return;
                }
                // No usable album up to the total, so the section is reported empty.
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
                dashboardItem = new DashboardItemBean(4);

            } else {
                // アルバム情報なし
                status = WebRequestManager.ResponseStatus.NOT_FOUND;
                dashboardItem = new DashboardItemBean(4);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            if (aStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                status = aStatus;
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // 通知
        notifyDashboardItemFetched(4, status, dashboardItem);

    }

}

/*
 * Loads one album's data from the web connection: the album record, its item list page by page,
 * its top image item and, for another user's album, the owner's user info. It shows a cached copy
 * from AlbumCacheManager until the web answers. reLoadAllInfo clears the state, optionally starts
 * a cache restore, then sends the requests. Each onFromWebConnect* callback stores its result in
 * the shared AlbumCacheInfo and notifies the AlbumOneItemFetcherListener. The getDisplay* methods
 * choose between restored and web values. Once canRewriteCacheByWebInfo reports a finished fetch,
 * rewriteCacheByWebInfo replaces the cache entry with one built by makeSaveInfo.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoAlbumInfo;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheManager;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements both callback interfaces so the web connection and the cache manager report back to
 * this object; the constructor registers it with the web connection.
 */
public class AlbumOneInfoFetcher implements AlbumOnePmoWebConnect.AlbumOnePmoWebConnectListenerForItemFetcher,
                                            AlbumCacheManager.AlbumCacheMgrListenerForAlbumInfoCache {

    private static final String TAG = "AlbumOneInfoFetcher";

    /**
     * Passed as the count argument of every album-info request; nothing else in this class reads
     * it.
     */
    private int REQUEST_COUNT_ALBUM_TOP_IMAGE = 3;

    /**
     * onFromAlbumFetcherReqRefresh gets true as its second argument only when a restored cache
     * entry supplied the item list. onFromAlbumFetcherFetchedAllWebList gets true with the web
     * album when paging ends, or on a failed page whether a restored list exists, with the album
     * getDisplayAlbumInfo returns.
     */
    public interface AlbumOneItemFetcherListener {
        void onFromAlbumFetcherFetchedListItem();
        void onFromAlbumFetcherAlbumNotFound();
        void onFromAlbumFetcherFetchedAllWebList(boolean bSucceeded, AlbumDto newAlbumDto);
        void onFromAlbumFetcherReqRefresh(boolean bSucceeded, boolean isPartialRefresh);
    }

    /**
     * Keeps web results and the restored cache entry side by side. The status follows the
     * album-info request: set to NONE when a request starts, REQUESTING once it is accepted,
     * COMPLETE on a response with an id, and back to NONE on a response without one.
     */
    private static class AlbumCacheInfo {
        public static final int STATUS_NONE = 0;
        public static final int STATUS_REQUESTING = 1;
        public static final int STATUS_COMPLETE = 2;

        public int mStatusWebRqAlbumInfo = STATUS_NONE;
        public AlbumDto mWebAlbumDto = null;
        public ContentDto mWebTopItemInfo = null;
        public AlbumCacheDtoFriendInfo mWebFriendInfo = null;

        public AlbumCacheDtoAlbumInfo mRestoredInfo = null;

        /**
         * Drops the web item list but keeps the web album record and its id, so item responses and
         * the cache id check still have an album to compare against. The web top item and friend
         * info are left untouched.
         */
        public void clearAll() {
            mStatusWebRqAlbumInfo = STATUS_NONE;
            if (mWebAlbumDto != null && mWebAlbumDto.mAlbumItems != null) {
                mWebAlbumDto.mAlbumItems = null;
            }
            mRestoredInfo = null;
        }
    }

    private Context mContext = null;
    private AlbumOneItemFetcherListener mListener = null;
    /**
     * May be null; every request method checks it and then returns false without sending.
     */
    private AlbumOnePmoWebConnect mWebConnect = null;
    private AlbumCacheManager mAlbumCacheMgr = null;
    /**
     * The single state object that every callback and getter reads and writes; it is created in
     * the constructor, never replaced, and reset only through clearAll.
     */
    private AlbumCacheInfo mStatusInfo = null;


    /**
     * A null or id-less initial album leaves mWebAlbumDto null. Item responses are then logged and
     * dropped until updateAlbumInfo or a successful album-info response supplies an album.
     */
    public AlbumOneInfoFetcher(
            final Context context,
            final AlbumOnePmoWebConnect pmoWebConnect,
            final AlbumDto initialAlbumInfo,
            final AlbumOneItemFetcherListener listener)
    {
        mContext = context;
        mListener = listener;

        mWebConnect = pmoWebConnect;
        if (mWebConnect != null) {
            mWebConnect.setListenerForItemFetcher(this);
        }
        else {
            PmoLog.e(TAG, "mWebconnect is null.");
        }

        // Each fetcher owns its cache manager, and restore and save results are delivered back to
        // this object.
        mAlbumCacheMgr = new AlbumCacheManager();

        mStatusInfo = new AlbumCacheInfo();
        if (initialAlbumInfo == null || TextUtils.isEmpty(initialAlbumInfo.mId)) {
            PmoLog.e(TAG, "albumDto is invalid.");
        }
        else {
            mStatusInfo.mWebAlbumDto = initialAlbumInfo;
        }
    }


    /**
     * Clears the state and cancels pending cache-manager work before a reload starts new requests.
     */
    private void clearInfo() {
        if (mStatusInfo != null) {
            mStatusInfo.clearAll();
            cancelCacheMgr();
        }
    }


    /**
     * Exceptions from cancelAll are logged and swallowed so the reload continues.
     */
    private void cancelCacheMgr() {
        try {
            if (mAlbumCacheMgr != null) {
                mAlbumCacheMgr.cancelAll();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }


    /**
     * A null or id-less album is ignored. The top item is replaced only when the given one has an
     * id; otherwise the previous value stays.
     */
    public void updateAlbumInfo(AlbumDto cacheInfo, ContentDto ti) {
        if (cacheInfo == null) {
            PmoLog.e(TAG, "cacheInfo is null.");
        }
        else if (TextUtils.isEmpty(cacheInfo.mId)) {
            PmoLog.e(TAG, "albumDto.mId is invalid.");
        }
        else {
            mStatusInfo.mWebAlbumDto = cacheInfo;
            if (ti != null && !TextUtils.isEmpty(ti.mId)) {
                mStatusInfo.mWebTopItemInfo = ti;
            }
        }
    }


    /**
     * Restored data wins only while web album info is not COMPLETE. If the restored entry has an
     * id, it is converted and given the restored item list. If the conversion returns null, the
     * web album is used instead. Once the web response has completed, the web album is always
     * returned.
     */
    public AlbumDto getDisplayAlbumInfo() {
        AlbumDto dtoAlbum = null;

        if (AlbumCacheInfo.STATUS_COMPLETE != mStatusInfo.mStatusWebRqAlbumInfo) {
            if (mStatusInfo.mRestoredInfo != null && !TextUtils.isEmpty(mStatusInfo.mRestoredInfo.mId)) {
                dtoAlbum = mStatusInfo.mRestoredInfo.convertToAlbumDto();
                if (dtoAlbum != null) {
                    dtoAlbum.mAlbumItems = mStatusInfo.mRestoredInfo.mAlbumItems;
                }
                else {
                    dtoAlbum = mStatusInfo.mWebAlbumDto;
                }
            }
            else {
                dtoAlbum = mStatusInfo.mWebAlbumDto;
            }
        }
        else {
            dtoAlbum = mStatusInfo.mWebAlbumDto;
        }

        return dtoAlbum;
    }


    /**
     * Restored items win whenever they exist, whatever the request status.
     * onAlbumInfoCacheRestored sets them only if the web list was incomplete at that moment.
     * deleteAlbumCacheInfoInternal removes the restored entry, which makes the web list visible.
     */
    public ArrayList<ContentDto> getDisplayAlbumItems() {
        ArrayList<ContentDto> dispAlbumItems = null;

        if (mStatusInfo.mRestoredInfo != null && mStatusInfo.mRestoredInfo.mAlbumItems != null) {
            dispAlbumItems = mStatusInfo.mRestoredInfo.mAlbumItems;
        }
        else {
            dispAlbumItems = mStatusInfo.mWebAlbumDto.mAlbumItems;
        }

        return dispAlbumItems;
    }


    /**
     * The restored top item stays visible until a successful web top-item response clears it from
     * the restored entry.
     */
    public ContentDto getDisplayTopItemInfo() {
        ContentDto dispTopItemInfo = null;

        if (mStatusInfo.mRestoredInfo != null && mStatusInfo.mRestoredInfo.mTopItemDto != null) {
            dispTopItemInfo = mStatusInfo.mRestoredInfo.mTopItemDto;
        }
        else {
            dispTopItemInfo = mStatusInfo.mWebTopItemInfo;
        }

        return dispTopItemInfo;
    }


    /**
     * The restored friend info stays visible until a web user-info response clears it from the
     * restored entry.
     */
    public AlbumCacheDtoFriendInfo getDisplayFriendInfo() {
        AlbumCacheDtoFriendInfo dispFriendInfo = null;

        if (mStatusInfo.mRestoredInfo != null && mStatusInfo.mRestoredInfo.mFriendInfo != null) {
            dispFriendInfo = mStatusInfo.mRestoredInfo.mFriendInfo;
        }
        else {
            dispFriendInfo = mStatusInfo.mWebFriendInfo;
        }

        return dispFriendInfo;
    }


    /**
     * Returns true only when album info is COMPLETE and the number of fetched web items equals the
     * album's total. A missing top item or friend info is logged but does not block the rewrite.
     */
    public boolean canRewriteCacheByWebInfo(final boolean isMyAlbum) {
        boolean canRewrite = false;

        if (AlbumCacheInfo.STATUS_COMPLETE != mStatusInfo.mStatusWebRqAlbumInfo) {
            PmoLog.e(TAG, "AlbumCacheInfo.STATUS_COMPLETE != mStatusInfo.mStatusWebRqList");
        }
        else {
            // Errors are logged here because a false result at this point is worth reporting.
            final boolean withErrMsg = true;
            if (!checkFetchCompleted_webItemList(mStatusInfo.mWebAlbumDto, withErrMsg)) {
                PmoLog.e(TAG, "checkCompletedWebRqListResponse() is failed.");
            }
            else {
                canRewrite = true;

                if (mStatusInfo.mWebTopItemInfo == null) {
                    PmoLog.e(TAG, "null == mStatusInfo.mWebTopItemInfo");
                }
                if (!isMyAlbum && mStatusInfo.mWebFriendInfo == null) {
                    PmoLog.e(TAG, "!isMyAlbum && null == mStatusInfo.mWebFriendInfo");
                }
            }
        }

        return canRewrite;
    }

    /**
     * The delete step clears the restored entry first, so it deletes under the web album's id. The
     * save step then starts from a fresh entry and stores web data only.
     */
    public void rewriteCacheByWebInfo(final boolean isMyAlbum) {
        deleteAlbumCacheInfo(isMyAlbum);
        mStatusInfo.mRestoredInfo = null;
        saveAlbumCacheInfo(isMyAlbum);
    }


    /**
     * Returns true if at least one of the requests was accepted. An empty album id sends nothing
     * and leaves the current state as it is.
     */
    public boolean reLoadAllInfo(
            final boolean bUseCache,
            final String albumId,
            final String ownerId,
            final boolean isMyAlbum)
    {
        boolean bSendSomething = false;

        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId is invalid.");
        }
        else {
            // State is cleared before the restore starts, so a restored entry is merged into the
            // fresh state and not the previous load's.
            clearInfo();

            if (bUseCache) {
                restoreAlbumCacheDtoAlbumInfo(isMyAlbum, albumId);
            }

            // clearInfo has just dropped the web item list, so this count is 0 here and the items
            // are fetched from the start.
            final ArrayList<ContentDto> currItemList =
                    (mStatusInfo.mWebAlbumDto != null) ? mStatusInfo.mWebAlbumDto.mAlbumItems : null;
            final int loadedItemsCount = (currItemList != null) ? currItemList.size() : 0;

            // Each request is sent whether or not the others were accepted. requestAlbumInfo also
            // resets the status to NONE, or sets REQUESTING when accepted.
            final boolean albumInfoRequested = requestAlbumInfo(albumId, isMyAlbum);
            final boolean albumItemsRequested = requestAlbumItems(albumId, loadedItemsCount, null);
            final boolean topImageRequested = requestAlbumTopImageItemInfo(albumId);
            // 友達情報は他の人のアルバムの場合のみ要求する
            boolean friendInfoRequested = false;
            if (!isMyAlbum && !TextUtils.isEmpty(ownerId)) {
                friendInfoRequested = requestFriendUserInfo(ownerId);
            }

            if (albumInfoRequested || albumItemsRequested || topImageRequested || friendInfoRequested) {
                bSendSomething = true;
            }
        }

        return bSendSomething;
    }


    // ----------- キャッシュ関係
    public void saveAlbumCacheInfo(final boolean isMyAlbum) {
        // Public entry point for saving the current state to the cache; the entry is built by
        // makeSaveInfo.
        saveAlbumCacheInfoInternal(isMyAlbum);
    }

    public void deleteAlbumCacheInfo(final boolean isMyAlbum) {
        deleteAlbumCacheInfoInternal(isMyAlbum);
    }

    /**
     * The result comes back through onAlbumInfoCacheRestored. A missing manager or album id starts
     * nothing, and exceptions are only logged.
     */
    private void restoreAlbumCacheDtoAlbumInfo(
            final boolean isMyAlbum,
            final String albumId)
    {
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
        }
        else if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId is empty.");
        }
        else {
            try {
                mAlbumCacheMgr.startToRestoreAlbumInfoCache(isMyAlbum, albumId, this);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }


    /**
     * An entry is discarded when it has no id or its id differs from the current web album's id; a
     * null web album accepts any id. All three known statuses take the same path, and any other
     * value drops the restored entry.
     */
    @Override
    public void onAlbumInfoCacheRestored(final AlbumCacheDtoAlbumInfo albumInfoCache) {
        if (albumInfoCache == null) {
            PmoLog.i(TAG, "restoreData is null.");
        }
        else {
            final String restoreAlbumId = albumInfoCache.mId;

            if (TextUtils.isEmpty(restoreAlbumId)) {
                PmoLog.e(TAG, "restoreAlbumId is empty.");
            }
            else {
                final AlbumDto currAlbumDto = mStatusInfo.mWebAlbumDto;
                if (null != currAlbumDto && !restoreAlbumId.equals(currAlbumDto.mId)) {
                    PmoLog.e(TAG, "null != webAlbumDto && !restoreAlbumId.equals(webAlbumDto.mId");
                }
                else {
                    boolean isItemsChanged = false;
                    boolean needRefresh = false;
                    // A new entry is filled here instead of keeping the cache object. The album
                    // fields are always merged, while items, top item and friend info are copied
                    // only when the web side lacks them.
                    mStatusInfo.mRestoredInfo = new AlbumCacheDtoAlbumInfo();

                    switch (mStatusInfo.mStatusWebRqAlbumInfo) {
                    case AlbumCacheInfo.STATUS_NONE:
                    case AlbumCacheInfo.STATUS_REQUESTING:
                    case AlbumCacheInfo.STATUS_COMPLETE:
                        mStatusInfo.mRestoredInfo.mergeAlbumDto(albumInfoCache.convertToAlbumDto());

                        // needRefresh is already true at this point, so every accepted entry
                        // triggers onFromAlbumFetcherReqRefresh; only isItemsChanged depends on
                        // the checks below.
                        needRefresh = true;

                        final boolean withErrMsg = false;
                        // Errors are not logged because an incomplete web list is expected here.
                        // For example, with a total of 50 and 20 web items loaded, the list is
                        // incomplete and the cached list is shown.
                        if (!checkFetchCompleted_webItemList(currAlbumDto, withErrMsg) &&
                            albumInfoCache.mAlbumItems != null)
                        {
                            needRefresh = true;

                            isItemsChanged = true;
                            mStatusInfo.mRestoredInfo.mAlbumItems = albumInfoCache.mAlbumItems;
                        }

                        // A web top item with an empty id counts as not delivered, so the cached
                        // top item can still fill in.
                        if ((null == mStatusInfo.mWebTopItemInfo || TextUtils.isEmpty(mStatusInfo.mWebTopItemInfo.mId)) &&
                            albumInfoCache.mTopItemDto != null && !TextUtils.isEmpty(albumInfoCache.mTopItemDto.mId))
                        {
                            needRefresh = true;
                            mStatusInfo.mRestoredInfo.mTopItemDto = albumInfoCache.mTopItemDto;
                        }

                        if ((null == mStatusInfo.mWebFriendInfo || TextUtils.isEmpty(mStatusInfo.mWebFriendInfo.mUserId)) &&
                            albumInfoCache.mFriendInfo != null && !TextUtils.isEmpty(albumInfoCache.mFriendInfo.mUserId))
                        {
                            needRefresh = true;
                            mStatusInfo.mRestoredInfo.mFriendInfo = albumInfoCache.mFriendInfo;
                        }

                        if (needRefresh && mListener != null) {
                            mListener.onFromAlbumFetcherReqRefresh(true, isItemsChanged);
                        }
                        break;

                    default:
                        PmoLog.e(TAG, "not impl");
                        mStatusInfo.mRestoredInfo = null;
                        break;
                    }
                }
            }
        }
    }


    /**
     * If makeSaveInfo returns null, because there is no web album or no id, nothing is saved.
     */
    private void saveAlbumCacheInfoInternal(final boolean isMyAlbum) {
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
        }
        else {
            final AlbumCacheDtoAlbumInfo saveInfo = makeSaveInfo(mStatusInfo);
            if (saveInfo == null) {
                PmoLog.e(TAG, "albumsaveInfoInfoCache is null.");
            }
            else {
                try {
                    mAlbumCacheMgr.startToSaveAlbumInfoCache(isMyAlbum, saveInfo, this);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
        }
    }


    /**
     * Nothing else happens once the save completes; the state is not changed.
     */
    @Override
    public void onAlbumInfoCacheSaved() {
        PmoLog.d(TAG, "saved.");
    }


    /**
     * The restored entry is cleared first, so getDisplayAlbumInfo returns the web album and its id
     * selects the cache entry to clear.
     */
    private void deleteAlbumCacheInfoInternal(final boolean isMyAlbum) {
        mStatusInfo.mRestoredInfo = null;

        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
        }
        else {
            final AlbumDto visibleDto = getDisplayAlbumInfo();
            if (visibleDto == null) {
                PmoLog.e(TAG, "albumDto is null.");
            }
            else {
                try {
                    mAlbumCacheMgr.startToClearAlbumInfoCache(isMyAlbum, visibleDto.mId);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
        }
    }
    // ----------- / キャッシュ関係


    // ----------- AlbumItems 要求
    public boolean requestAlbumItems(
            final String albumId,
            final int loadedItemsCount,
            final AlbumRequestMgrUserData userPassData)
    {
        // Returns whether the web connection accepted the request; follow-up page requests pass
        // null user data.
        boolean isSucceeded = false;

        if (mWebConnect == null) {
            PmoLog.e(TAG, "mWebConnect is null.");
        }
        else if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId is null.");
        }
        else {
            // The loaded count becomes the start index, and negative values are raised to 0: -3
            // starts at 0 and 100 starts at 100.
            final int loadStartIndex = (0 < loadedItemsCount) ? loadedItemsCount : 0;
            isSucceeded = mWebConnect.requestAlbumItems(albumId, loadStartIndex, userPassData);
        }

        return isSucceeded;
    }


    // WebConnect からのコールバック
    @Override
    public void onFromWebConnectAlbumItemsResponse(
            final ResponseStatus status,
            final boolean bRetry,
            final AlbumRequestMgrUserData userPassData,
            final ArrayList<ContentDto> resultItemList,
            final int totalItemsCount)
    {
        // Every branch needs the web album record: its id for follow-up requests and its list to
        // append to.
        final AlbumDto currAlbumDto = mStatusInfo.mWebAlbumDto;

        if (currAlbumDto == null) {
            PmoLog.e(TAG, "webAlbumDto is null.");
        }
        else if (bRetry) {
            // On a retry, the request is sent again from the current loaded count with the same
            // user data, and the listener is not notified.
            PmoLog.d(TAG, "Retry!!");
            final int loadedCount =
                    (currAlbumDto.mAlbumItems != null) ? currAlbumDto.mAlbumItems.size() : 0;
            requestAlbumItems(currAlbumDto.mId, loadedCount, userPassData);
        }
        else if (!checkGetAlbumItemsResponse(status, resultItemList)) {
            // リクエストレスポンス処理失敗
            if (mListener != null) {
                // A failed page is reported as success if a restored item list exists, so the
                // screen can keep showing cached items.
                boolean hasFetchedItemList = false;
                if (mStatusInfo.mRestoredInfo != null) {
                    hasFetchedItemList = (mStatusInfo.mRestoredInfo.mAlbumItems != null);
                }
                mListener.onFromAlbumFetcherFetchedAllWebList(hasFetchedItemList, getDisplayAlbumInfo());
            }
        }
        else {
            // A first page creates a new list from the result; later pages are appended to the
            // existing list.
            if (resultItemList != null) {
                if (mStatusInfo.mWebAlbumDto.mAlbumItems == null) {
                    mStatusInfo.mWebAlbumDto.mAlbumItems = new ArrayList<ContentDto>(resultItemList);
                }
                else {
                    mStatusInfo.mWebAlbumDto.mAlbumItems.addAll(resultItemList);
                }
            }

            if (mListener != null) {
                mListener.onFromAlbumFetcherFetchedListItem();
            }

            // Paging: each page is appended and the next request starts at the count loaded so
            // far. For example, with 250 total items and 100 loaded, the next request starts at
            // index 100; the listener hears "all fetched" once the loaded count reaches the
            // total or a page comes back empty.
            final int loadedItemsCountTotal =
                    (mStatusInfo.mWebAlbumDto.mAlbumItems != null) ? mStatusInfo.mWebAlbumDto.mAlbumItems.size() : 0;

            // The total comes from this response, not from mTotalItems on the album record.
            if (loadedItemsCountTotal < totalItemsCount &&
                resultItemList != null && !resultItemList.isEmpty()) {
                requestAlbumItems(currAlbumDto.mId, loadedItemsCountTotal, null);
            }
            else if (mListener != null) {
                mListener.onFromAlbumFetcherFetchedAllWebList(true, mStatusInfo.mWebAlbumDto);
            }
        }
    }
    // ----------- / AlbumItems 要求


    // ----------- AlbumInfo 要求
    private boolean requestAlbumInfo(
            final String albumId,
            final boolean isMyContent)
    {
        // The status is reset before sending, so a rejected request leaves it NONE and
        // getDisplayAlbumInfo keeps preferring restored data.
        boolean needWaiting = false;
        mStatusInfo.mStatusWebRqAlbumInfo = AlbumCacheInfo.STATUS_NONE;

        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId is null.");
        }
        else if (mWebConnect == null) {
            PmoLog.e(TAG, "mWebConnect is null.");
        }
        else {
            needWaiting = mWebConnect.requestAlbumInfo(
                            albumId, REQUEST_COUNT_ALBUM_TOP_IMAGE, isMyContent);

            if (needWaiting) {
                mStatusInfo.mStatusWebRqAlbumInfo = AlbumCacheInfo.STATUS_REQUESTING;
            }
        }

        return needWaiting;
    }


    // WebConnect からのコールバック
    @Override
    public void onFromWebConnectAlbumInfoResponse(
            final boolean isMyContent,
            final AlbumDto resultAlbumDto,
            final ResponseStatus resultStatus)
    {
        // アルバムが見つからない場合のチェック
        if (resultStatus!= null && ResponseStatus.NOT_FOUND == resultStatus) {
            // Only NOT_FOUND takes this path; the stored album, the status and the other listener
            // callbacks are left unchanged.
            if (mListener != null) {
                mListener.onFromAlbumFetcherAlbumNotFound();
            }
        }
        else {
            // A response counts as valid only if the album has an id. A valid album replaces the
            // stored one and takes over its item list when the ids match. It then requests the
            // owner's user info if none has arrived yet, which covers a reload that had no owner
            // id.
            final boolean bSucceeded = (resultAlbumDto != null && !TextUtils.isEmpty(resultAlbumDto.mId));

            if (bSucceeded) {
                // The item list is requested alongside; items that arrived first stay with the album.
                if (mStatusInfo.mWebAlbumDto != null && resultAlbumDto.mId.equals(mStatusInfo.mWebAlbumDto.mId)) {
                    resultAlbumDto.mAlbumItems = mStatusInfo.mWebAlbumDto.mAlbumItems;
                }
                mStatusInfo.mWebAlbumDto = resultAlbumDto;
                mStatusInfo.mStatusWebRqAlbumInfo = AlbumCacheInfo.STATUS_COMPLETE;

                if (!isMyContent && mStatusInfo.mWebFriendInfo == null) {
                    requestFriendUserInfo(resultAlbumDto.mOwnerId);
                }
            }
            else {
                // Setting the status back to NONE keeps restored album data preferred in
                // getDisplayAlbumInfo.
                PmoLog.e(TAG, "albumDto is invalid.");
                mStatusInfo.mStatusWebRqAlbumInfo = AlbumCacheInfo.STATUS_NONE;
            }

            // Invalid responses also trigger the refresh callback, with false, so the screen can
            // react either way.
            if (mListener != null) {
                mListener.onFromAlbumFetcherReqRefresh(bSucceeded, false);
            }
        }
    }
    // ----------- / AlbumInfo 要求


    // ----------- AlbumTopItemInfo 要求
    private boolean requestAlbumTopImageItemInfo(final String albumId) {
        // Returns false when there is no web connection or the request is not accepted.
        boolean isSucceeded = false;

        if (mWebConnect == null) {
            PmoLog.e(TAG, "mWebConnect is null.");
        }
        else {
            isSucceeded = mWebConnect.requestAlbumTopImageItemInfo(albumId);
        }

        return isSucceeded;
    }


    // WebConnect からのコールバック
    @Override
    public void onFromWebConnectTopImageItemInfo(final LibraryItem topItemInfo) {
        // The refresh callback always fires, with true only when a top item arrived.
        boolean bSucceeded = false;

        ContentDto target;
        if (topItemInfo != null) {
            bSucceeded = true;
            target = new ContentDto(topItemInfo);

            // 同じコンテンツIDのキャッシュが存在しているかもしれないので破棄する
            if (mStatusInfo.mRestoredInfo != null) {
                mStatusInfo.mRestoredInfo.mTopItemDto = null;
            }
        }
        else {
            // TopItem は無いので、EMPTY 扱いにしておく
            target = new ContentDto();
            // The empty id marks that the album has no top item. getDisplayTopItemInfo still
            // returns this object when no restored top item exists, makeSaveInfo skips it, and a
            // later cache restore treats it as not delivered.
            target.mId = "";
        }

        mStatusInfo.mWebTopItemInfo = target;

        if (mListener != null) {
            mListener.onFromAlbumFetcherReqRefresh(bSucceeded, false);
        }
    }
    // ----------- / AlbumTopItemInfo 要求


    // ----------- FriendUserInfo 要求
    private boolean requestFriendUserInfo(final String friendUserId) {
        // Returns false when there is no web connection or the request is not accepted.
        boolean bSucceeded = false;

        if (mWebConnect == null) {
            PmoLog.e(TAG, "mWebConnect is null.");
        }
        else {
            bSucceeded = mWebConnect.requestFriendUserInfo(friendUserId);
        }

        return bSucceeded;
    }


    // WebConnect からのコールバック
    @Override
    public void onFromWebConnectResponseUserInfo(final UserInfoResult friendInfo) {
        // The refresh callback always fires, with true only when user info arrived.
        boolean bSucceeded = false;

        if (friendInfo != null) {
            bSucceeded = true;
            mStatusInfo.mWebFriendInfo = new AlbumCacheDtoFriendInfo(friendInfo);

            // 同じユーザIDのキャッシュが存在しているかもしれないので破棄する
            if (mStatusInfo.mRestoredInfo != null) {
                mStatusInfo.mRestoredInfo.mFriendInfo = null;
            }
        }
        else {
            PmoLog.e(TAG, "friendInfo is null.");
            // Web friend info is reset to null, so any restored friend info stays visible and
            // makeSaveInfo keeps it in the saved entry.
            mStatusInfo.mWebFriendInfo = null;
        }

        if (mListener != null) {
            mListener.onFromAlbumFetcherReqRefresh(bSucceeded, false);
        }
    }
    // ----------- / FriendUserInfo 要求


    // ----------- private
    private AlbumCacheDtoAlbumInfo makeSaveInfo(final AlbumCacheInfo albumCacheInfo) {
        // A restored entry with an id is reused and changed in place; otherwise a new entry is
        // filled. Web album fields are merged only when album info is COMPLETE. An entry whose id
        // is still empty after that gives null, and nothing is saved.
        AlbumCacheDtoAlbumInfo saveInfo = null;

        if (albumCacheInfo == null || albumCacheInfo.mWebAlbumDto == null) {
            PmoLog.e(TAG, "cacheInfo is invalid.");
        }
        else {
            if (albumCacheInfo.mRestoredInfo != null && !TextUtils.isEmpty(albumCacheInfo.mRestoredInfo.mId)) {
                saveInfo = albumCacheInfo.mRestoredInfo;
            }
            else {
                saveInfo = new AlbumCacheDtoAlbumInfo();
            }

            if (AlbumCacheInfo.STATUS_COMPLETE == mStatusInfo.mStatusWebRqAlbumInfo) {
                saveInfo.mergeAlbumDto(albumCacheInfo.mWebAlbumDto);
            }

            if (TextUtils.isEmpty(saveInfo.mId)) {
                PmoLog.e(TAG, "saveInfo.mId is invalid.");
                saveInfo = null;
            }
            else {
                final boolean withErrMsg = false;
                // The web item list is copied only when it is complete; otherwise the entry keeps
                // the item list it already had.
                if (checkFetchCompleted_webItemList(albumCacheInfo.mWebAlbumDto, withErrMsg) &&
                    albumCacheInfo.mWebAlbumDto.mAlbumItems != null)
                {
                    saveInfo.mAlbumItems = new ArrayList<ContentDto>(albumCacheInfo.mWebAlbumDto.mAlbumItems);
                }

                // A top item with an empty id, meaning the album has none, is not written over the
                // entry's top item.
                if (albumCacheInfo.mWebTopItemInfo != null && !TextUtils.isEmpty(albumCacheInfo.mWebTopItemInfo.mId)) {
                    saveInfo.mTopItemDto = albumCacheInfo.mWebTopItemInfo;
                }

                if (albumCacheInfo.mWebFriendInfo != null) {
                    saveInfo.mFriendInfo = albumCacheInfo.mWebFriendInfo;
                }
            }
        }

        return saveInfo;
    }


    // アルバムアイテムを全件取得済みか否か
    private boolean checkFetchCompleted_webItemList(final AlbumDto srcAlbumDto, boolean withErrMsg) {
        // The list is complete when the album has an id and its list size equals mTotalItems. A
        // total of 3 with 3 items gives true, 3 with 2 gives false, and 0 with a null list gives
        // true.
        boolean completed = false;

        if (srcAlbumDto == null) {
            if (withErrMsg) {
                PmoLog.e(TAG, "webAlbumDto is null.");
            }
        }
        else if (TextUtils.isEmpty(srcAlbumDto.mId)) {
            if (withErrMsg) {
                PmoLog.e(TAG, "webAlbumDto.mId is invalid.");
            }
        }
        else if (0 != srcAlbumDto.mTotalItems && srcAlbumDto.mAlbumItems == null) {
            if (withErrMsg) {
                PmoLog.e(TAG, "null == webAlbumDto.mAlbumItems");
            }
        }
        else {
            final int totalItemsCount = srcAlbumDto.mTotalItems;
            final int respondedItemsCount = (srcAlbumDto.mAlbumItems != null) ? srcAlbumDto.mAlbumItems.size() : 0;

            if (totalItemsCount != respondedItemsCount) {
                if (withErrMsg) {
                    PmoLog.e(TAG, "totalItemsCount != respondedItemsCount");
                }
            }
            else {
                completed = true;
            }
        }

        return completed;
    }


    // アルバムリスト取得結果チェック
    private boolean checkGetAlbumItemsResponse(
            final ResponseStatus respStatus,
            final ArrayList<ContentDto> resultItems)
    {
        // respStatus must not be null, because a switch on a null enum throws
        // NullPointerException. The toasts are shown through the Context given to the constructor.
        boolean bSucceeded = true;

        switch (respStatus) {
        case SUCCEEDED:
            // An empty successful page still counts as success; it only shows a toast.
            // NOT_FOUND fails without a toast.
            if (resultItems == null || resultItems.isEmpty()) {
                Toast.makeText(mContext, R.string.str_error_general_itemnotfound, Toast.LENGTH_LONG).show();
            }
            break;
        case NOT_FOUND:
            bSucceeded = false;
            break;
        // A connection error shows a no-network message and fails; any status not listed falls to
        // the default, which shows a try-again message and also fails.
        case CONNECTION_ERROR:
            Toast.makeText(mContext, R.string.str_error_general_nonetwork, Toast.LENGTH_LONG).show();
            bSucceeded = false;
            break;
        default:
            Toast.makeText(mContext, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
            bSucceeded = false;
            break;
        }

        return bSucceeded;
    }
    // ----------- / private

}

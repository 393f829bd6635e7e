/*
 * Loads an album list for display, drawing on two sources at once: a locally cached copy and the
 * web service, which is paged ten albums at a time, newest-modified first. AlbumCacheInfo holds
 * the shared state: one status for the cache restore, one for web paging, and the pages gathered
 * so far. Each web response is appended, and the next page is requested from the current size
 * until the server total is reached. The two statuses decide which source's data reaches the
 * listener, so a late cache restore cannot overwrite fresher web data. saveInfos writes the list
 * and the adapter's extra info back to the cache.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoAdditionalInfo;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoAlbumsList;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheManager;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.TreeMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements the web connector's and cache manager's callback interfaces, so it receives responses
 * for the requests it starts. Keeps state for one album kind, chosen by mIsMyAlbum.
 */
public class AlbumListItemFetcher implements
        AlbumListPmoWebConnect.AlbumListPmoWebConnectListenerForFetcher,
        AlbumCacheManager.AlbumCacheMgrListenerForAlbumListCache,
        AlbumCacheManager.AlbumCacheMgrListenerForAdditionalInfoCache {

    private static final String TAG = "AlbumListItemFetcher";

    /**
     * Passed in a new AlbumRequestMgrUserData for each fresh page request. A retried request
     * instead reuses the user data that came back with the failed response.
     */
    private static final int REQPARAM_ALBUMLIST_RETRY_COUNT = 0;

    /**
     * Page size sent as the limit. Offsets advance by the number of albums already held, so
     * requests go 0, 10, 20, and so on.
     */
    private static final int REQPARAM_ALBUMLIST_GETLALBUMLIST_COUNT = 10;

    private static final String REQPARAM_ALBUMLIST_GET_ALBUMLIST_ORDER = "modified_date_desc";

    /**
     * The fetcher drives these callbacks, and onGetAlbumListAdapter lets it read what is currently
     * displayed.
     */
    public interface AlbumListItemFetcherListener {
        public void onStartFetch();
        public void onResponseFetch();
        public void onFetchedListItem(ArrayList<AlbumDto> datas, int count);
        public void onFetchedAllWebList(int count, ArrayList<AlbumDto> datas);
        public void onFetchedAdditionalInfo(TreeMap<String, ContentDto> topItemMap, TreeMap<String, AlbumCacheDtoFriendInfo> friendInfoMap);
        public AlbumListAdapter onGetAlbumListAdapter();
    }

    private Context mContext = null;

    private AlbumListItemFetcherListener mListener = null;

    private AlbumListPmoWebConnect mWebConnect = null;
    private AlbumCacheInfo mCacheInfo = null;
    private AlbumCacheManager mAlbumCacheMgr = null;

    private boolean mIsMyAlbum = false;

    /**
     * mStatusListCache tracks the cache restore and mStatusListWebRq tracks web paging, each as
     * NONE, REQUESTING or COMPLETE. mWebDataList accumulates the web pages and supplies the next
     * offset.
     */
    private static class AlbumCacheInfo {
        public final static int STATUS_NONE = 0;
        public final static int STATUS_REQUESTING = 1;
        public final static int STATUS_COMPLETE = 2;
        public int mStatusListCache = STATUS_NONE;
        public int mStatusListWebRq = STATUS_NONE;
        public AlbumCacheDtoAlbumsList mWebDataList = null;
        public void clearAll() {
            this.mStatusListWebRq = STATUS_NONE;
            this.mStatusListCache = STATUS_NONE;
            this.mWebDataList = null;
        }
    }

    /**
     * Registers this object with the connector, so user and shared album responses come back to
     * the two onResponse methods below.
     */
    public AlbumListItemFetcher(Context context, AlbumListPmoWebConnect webConnect, boolean isMyAlbum, AlbumListItemFetcherListener listener) {
        mContext = context;
        mWebConnect = webConnect;
        mWebConnect.setListenerForActivity(this);
        mIsMyAlbum = isMyAlbum;
        mListener = listener;
        mCacheInfo = new AlbumCacheInfo();
        mAlbumCacheMgr = new AlbumCacheManager();
    }
    
    /**
     * With bIsClear, the gathered pages and both statuses are dropped and pending cache work is
     * cancelled, so paging restarts at offset 0. Both cache restores are started before the web
     * request, so cached data can appear while the web loads.
     */
    public void refreshListItem(boolean bIsClear, boolean forceRequest) {
        if (bIsClear) {
            if (mCacheInfo != null) {
                mCacheInfo.clearAll();
            }
            cancelAlbumCacheManager();
        } 
        boolean bNeedRquestAlbums = isNeedAlbumListRequest();
        if (bNeedRquestAlbums || forceRequest) {
            restoreAlbumListCache();
            restoreAdditionalInfoCache();

            if (mListener != null) mListener.onStartFetch();

            // The offset comes from mWebDataList. After a clear it is 0; otherwise paging
            // continues after the pages already held.
            postRequestAlbums(new AlbumRequestMgrUserData(REQPARAM_ALBUMLIST_RETRY_COUNT), mIsMyAlbum);
        }
    }

    /**
     * The list cache is written only once web paging is COMPLETE. The extra info is always built
     * from the adapter.
     */
    public void saveInfos() {
        saveAlbumListCache(mCacheInfo);
        saveAdditionalInfoCache(mCacheInfo);
    }


    //----------------------------------------------------------------------
    // Listener / receiver
    //----------------------------------------------------------------------

    //
    // Request WebAlum
    //
    public void postRequestAlbums(AlbumRequestMgrUserData userData, boolean isMyAlbum) {
        // Without a connector, nothing is requested and the web status is left unchanged.
        if (mWebConnect == null) {
            PmoLog.e(TAG, "postRequestAlbums(): null == mPmoWebConnect");
        } else {
            // The offset equals the number of albums held. For example, with 20 held the request
            // asks for albums 20 to 29.
            int offset = 0;
            if (mCacheInfo != null) {
                if ((mCacheInfo.mWebDataList != null) && (mCacheInfo.mWebDataList.mAlbums != null)) {
                    offset = mCacheInfo.mWebDataList.mAlbums.size();
                }
            }
            int limit = REQPARAM_ALBUMLIST_GETLALBUMLIST_COUNT;
            String order = REQPARAM_ALBUMLIST_GET_ALBUMLIST_ORDER;

            boolean bRequested;
            if (isMyAlbum) {
                bRequested = mWebConnect.requestUserAlbumList(offset, limit, order, userData);
            } else {
                bRequested = mWebConnect.requestSharedAlbumList(offset, limit, order, userData);
            }
            // The status becomes REQUESTING only when the connector accepted the request. A
            // refused request leaves the previous status.
            if (bRequested) {
                if (mCacheInfo != null) {
                    mCacheInfo.mStatusListWebRq = AlbumCacheInfo.STATUS_REQUESTING;
                }
            }
        }
    }

    /**
     * Both the user and shared callbacks funnel into one handler. Note that the handler takes
     * albumList before albumCount.
     */
    public void onResponseUserAlbumList(WebRequestManager.ResponseStatus responseStatus,
            boolean retry, AlbumRequestMgrUserData users, int albumCount,
            ArrayList<AlbumDto> albumList, int offset) {
        afterOnResponseAlbumList(responseStatus, retry, users, albumList, albumCount, offset);
    }

    public void onResponseSharedAlbumList(WebRequestManager.ResponseStatus responseStatus,
            boolean retry, AlbumRequestMgrUserData userData,
            int albumCount, ArrayList<AlbumDto> albumList, int offset) {
        afterOnResponseAlbumList(responseStatus, retry, userData, albumList, albumCount, offset);
    }

    /**
     * Appends one page, decides whether to fetch the next, then reports to the listener according
     * to the cache status. Every response, even a failed one, first triggers onResponseFetch.
     */
    private void afterOnResponseAlbumList(WebRequestManager.ResponseStatus responseStatus,
            boolean retry, AlbumRequestMgrUserData userData,
            ArrayList<AlbumDto> albumList, int albumCount, int offset) {

        boolean reqComplete = false;

        if (mListener != null) mListener.onResponseFetch();

        // Nothing was appended, so the retry asks again from the same offset with the same user
        // data.
        if (retry) {
            // Request phase failed.
            // Retry the request.
            postRequestAlbums(userData, mIsMyAlbum);
        } else if (checkGetAlbumResponse(responseStatus) && albumList != null) {

            int loadedCount = 0;
            if (mCacheInfo.mWebDataList != null && mCacheInfo.mWebDataList.mAlbums != null) {
                loadedCount = mCacheInfo.mWebDataList.mAlbums.size();
            }
            // A page must start exactly where the held list ends. For example, if 10 albums are
            // held, a response with offset 0 is dropped, which keeps a stale response arriving
            // after a clear from duplicating albums.
            if (offset != loadedCount) {
                PmoLog.e(TAG, "invalid sequence.");
                return;
            }

            // The first page creates the list. Later pages are appended, and the total is replaced
            // with the server's latest count.
            if (mCacheInfo.mWebDataList == null) {
                mCacheInfo.mWebDataList = new AlbumCacheDtoAlbumsList(albumCount, albumList);
            } else {
                mCacheInfo.mWebDataList.mAlbums.addAll(albumList);
                mCacheInfo.mWebDataList.mTotalAlbumCount = albumCount;
            }

            // Reqest next. A page that adds nothing ends the paging: asking again from the same
            // offset would only bring the same page.
            boolean isNeedRequest = !albumList.isEmpty() && isNeededWebRequestAfterWebResponse(mCacheInfo);
            if (isNeedRequest) {
                postRequestAlbums(new AlbumRequestMgrUserData(REQPARAM_ALBUMLIST_RETRY_COUNT), mIsMyAlbum);
            } else {
                mCacheInfo.mStatusListWebRq = AlbumCacheInfo.STATUS_COMPLETE;
            }

            // request complete already ? 
            if (albumList.isEmpty() || mCacheInfo.mWebDataList.mTotalAlbumCount <= mCacheInfo.mWebDataList.mAlbums.size()) {
                reqComplete = true;
            }

            if (reqComplete) {
                mCacheInfo.mStatusListWebRq = AlbumCacheInfo.STATUS_COMPLETE;
            }

            // NONE means no cache is in play, so only this page goes out. REQUESTING means the
            // restore is still pending, so it is cancelled and the whole gathered list is sent.
            // COMPLETE means cached data is already shown, so the full web list is sent only when
            // paging ends.
            switch (mCacheInfo.mStatusListCache) {
            case AlbumCacheInfo.STATUS_NONE:

                // Fetched Web List data.
                if (mListener != null) mListener.onFetchedListItem(albumList, albumCount);

                break;
            case AlbumCacheInfo.STATUS_REQUESTING:

                // Terminate waiting for restored cached data.
                cancelAlbumCacheManager();

                // Fetched Web List data.
                if (mListener != null) mListener.onFetchedListItem(
                        mCacheInfo.mWebDataList.mAlbums,
                        mCacheInfo.mWebDataList.mTotalAlbumCount);

                break;
            case AlbumCacheInfo.STATUS_COMPLETE:
                // All Cache data loaded when cached.

                // Fetch All Web List Complate
                if (reqComplete) {
                    if (mListener != null) mListener.onFetchedAllWebList(
                            mCacheInfo.mWebDataList.mTotalAlbumCount,
                            mCacheInfo.mWebDataList.mAlbums);
                }

                break;
            default:
                PmoLog.e(TAG, "not impl");
            }

        } else {
            // Set the status of WebRequest to NONE if the response is failure.
            mCacheInfo.mStatusListWebRq = AlbumCacheInfo.STATUS_NONE;
        }
    }

    /**
     * Returns the live gathered list together with the server total, or null if no page has
     * arrived yet.
     */
    public Pair<Integer, ArrayList<AlbumDto>> getWebAlbumDatas() {
        Pair<Integer, ArrayList<AlbumDto>> ret = null;
        if (mCacheInfo != null && mCacheInfo.mWebDataList != null) {
            ret = new Pair<Integer, ArrayList<AlbumDto>>(
                    mCacheInfo.mWebDataList.mTotalAlbumCount, mCacheInfo.mWebDataList.mAlbums);
        } else {
            PmoLog.e(TAG, "mListCacheStatus is null.");
        }
        return ret;
    }

    /**
     * Deletes both cache files for this album kind. The pages and statuses held in memory are left
     * as they are.
     */
    public void clearCacheDatas() {
        // remove cache file(s)
        try {
            mAlbumCacheMgr.startToClearAlbumListCache(mIsMyAlbum);
            mAlbumCacheMgr.startToClearAdditionalInfoCache(mIsMyAlbum);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Any status other than SUCCEEDED shows a toast, which is a no-network message for connection
     * errors and a generic retry-later message otherwise, and returns false.
     */
    private boolean checkGetAlbumResponse(WebRequestManager.ResponseStatus responseStatus) {
        boolean result = true;
        if (WebRequestManager.ResponseStatus.SUCCEEDED != responseStatus) {
            //Failed the response.
            int resid = R.string.str_error_general_tryagainlater;
            if (WebRequestManager.ResponseStatus.CONNECTION_ERROR == responseStatus) {
                //Show the error toast.
                resid = R.string.str_error_general_nonetwork;
            }
            if (resid > 0) {
                Toast.makeText(mContext, mContext.getText(resid), Toast.LENGTH_LONG).show();
            }
            result = false;
        }
        return result;
    }

    /**
     * Called after a page has been appended. It returns false once the held count reaches the
     * server total or the state is invalid. While the cache is not yet complete it keeps paging;
     * once the cache is shown, it checks what the adapter displays against the web data.
     */
    private boolean isNeededWebRequestAfterWebResponse(AlbumCacheInfo cacheInfo) {

        if (cacheInfo == null || cacheInfo.mWebDataList == null) {
            PmoLog.e(TAG, "cacheInfo is invalid.");
            return false;
        }

        if (cacheInfo.mWebDataList.mAlbums == null) {
            PmoLog.e(TAG, "cacheInfo.mListWebData is invalid.");
            return false;
        }

        boolean isRequestComplete = false;
        // For example, with a total of 25 and 30 held, paging is done. A total that shrinks on the
        // server ends paging as well.
        if (mCacheInfo.mWebDataList.mTotalAlbumCount <= mCacheInfo.mWebDataList.mAlbums.size()) {
            isRequestComplete = true;
        }
        if (isRequestComplete) {
            return false;
        }

        boolean isNeedRequest = false;
        switch (cacheInfo.mStatusListCache) {
        case AlbumCacheInfo.STATUS_NONE:
            isNeedRequest = true;
            break;
        case AlbumCacheInfo.STATUS_REQUESTING:
            isNeedRequest = true;
            break;
        case AlbumCacheInfo.STATUS_COMPLETE:

            // Compare the displayed list with the web list to detect modifications.
            int addedTotalCount = -1; 
            int webTotalCount = cacheInfo.mWebDataList.mTotalAlbumCount;
            ArrayList<AlbumDto> addedList = null;
            ArrayList<AlbumDto> loadedList = null;
            int addedCount = -1;
            int loadedCount = -1;
            AlbumListAdapter adapter = null;
            if (mListener != null) adapter = mListener.onGetAlbumListAdapter();
            if (adapter != null) addedTotalCount = adapter.getTotalAlbumCount();
            if (adapter != null) addedList = adapter.getAlbumDatas();
            if (cacheInfo.mWebDataList != null) loadedList = cacheInfo.mWebDataList.mAlbums;

            // For example, if the adapter shows a total of 30 but the web now reports 32, the next
            // page is requested.
            if (addedTotalCount != webTotalCount) {
                isNeedRequest = true;
            } else {
                if (addedList != null) addedCount = addedList.size();
                if (loadedList != null) loadedCount = loadedList.size();
                if (addedCount != addedTotalCount || loadedCount != webTotalCount) {
                    isNeedRequest = true;
                } else {
                    AlbumDto adfirst = null, ldfirst = null;
                    if (addedList != null && addedList.size() > 0) adfirst = addedList.get(0);
                    if (loadedList != null && loadedList.size() > 0) ldfirst = loadedList.get(0);
                    if (AlbumDto.isAlbumModified(adfirst, ldfirst)) {
                        isNeedRequest = true;
                    } else {
                        isNeedRequest = false;
                    }
                }
            }
            break;
        default:
            PmoLog.e(TAG, "not impl.");
            isNeedRequest = false;
        }
        return isNeedRequest;
    }


    /**
     * Returns false only when the adapter reports a non-negative total, a web list already exists,
     * and its loaded count has reached its total. For example, with a total of 25 and 20 loaded,
     * it returns true. A missing adapter or web list also gives true.
     */
    private boolean isNeedAlbumListRequest() {
        boolean bNeedRequestAlbums = false;
        AlbumListAdapter adapter = null;
        if (mListener != null) adapter = mListener.onGetAlbumListAdapter();
        if (adapter != null && adapter.getTotalAlbumCount() >= 0) {
            if (mCacheInfo != null && mCacheInfo.mWebDataList != null) {
                int totalAlbumCount;
                int loadedAlbumCount;
                // Without an album list, the counts come from the adapter instead.
                if (mCacheInfo.mWebDataList.mAlbums != null) {
                    totalAlbumCount = mCacheInfo.mWebDataList.mTotalAlbumCount;
                    loadedAlbumCount = mCacheInfo.mWebDataList.mAlbums.size();
                } else {
                    totalAlbumCount = adapter.getTotalAlbumCount();
                    loadedAlbumCount = adapter.getAlbumDataCount();
                }
                if (loadedAlbumCount < totalAlbumCount) {
                    bNeedRequestAlbums = true;
                }
            } else {
                bNeedRequestAlbums = true;
            }
        } else {
            bNeedRequestAlbums = true;
        }
        return bNeedRequestAlbums;
    }

    //
    // Restore AlbumList Cache
    //
    private void restoreAlbumListCache() {

        // null check
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
            return;
        }
        if (mCacheInfo == null) {
            PmoLog.e(TAG, "mCacheInfo is null.");
            return;
        }

        // REQUESTING is set only after the start call returns. If it throws, the cache status
        // keeps its previous value.
        try {
            mAlbumCacheMgr.startToRestoreAlbumListCache(mIsMyAlbum, this);
            mCacheInfo.mStatusListCache = AlbumCacheInfo.STATUS_REQUESTING;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The status is reset to NONE first, so any early return leaves web responses to deliver pages
     * on their own.
     */
    public void onAlbumListCacheRestored(AlbumCacheDtoAlbumsList restoreData) {
        mCacheInfo.mStatusListCache = AlbumCacheInfo.STATUS_NONE;
        if (restoreData == null) {
            PmoLog.i(TAG, "null == restoreData");
            return;
        }
        // A negative total is treated as a corrupt cache and ignored.
        if (restoreData.mTotalAlbumCount < 0) {
            PmoLog.e(TAG, "restoreData.mTotalAlbumCount < 0");
            return;
        }

        // An empty cached list counts as complete, so web responses will report the full list only
        // once paging ends.
        if (restoreData.mTotalAlbumCount == 0) {
            // Cached Total Album count is zero.
            mCacheInfo.mStatusListCache = AlbumCacheInfo.STATUS_COMPLETE;

            return;
        }

        if (restoreData.mAlbums != null && restoreData.mAlbums.size() > 0) {
            if (mListener != null) mListener.onResponseFetch();

            // set data
            switch (mCacheInfo.mStatusListWebRq) {
            // The cached list is shown only while the web list is unfinished. Once web paging is
            // COMPLETE, the web data already on screen is kept.
            case AlbumCacheInfo.STATUS_NONE:
            case AlbumCacheInfo.STATUS_REQUESTING:
                // Web list not fetched yet.
                if (mListener != null) mListener.onFetchedListItem(restoreData.mAlbums, restoreData.mTotalAlbumCount);
                break;
            case AlbumCacheInfo.STATUS_COMPLETE:
                // Fetched data already.
                break;
            default:
                PmoLog.e(TAG, "not impl");
            }

            // loaded all data from cache.
            mCacheInfo.mStatusListCache = AlbumCacheInfo.STATUS_COMPLETE;

        } else {
            PmoLog.e(TAG, "restoreData.mAlbums is invalid.");
        }
    }

    //
    // Save AlbumList Cache
    //
    private void saveAlbumListCache(AlbumCacheInfo cacheInfo) {

        // null check
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
            return;
        }
        if (cacheInfo == null) {
            PmoLog.e(TAG, "cacheInfo is null.");
            return;
        }
        // Saving is skipped unless the last page has been received, so a partial list is never
        // written as the cache.
        if (AlbumCacheInfo.STATUS_COMPLETE != cacheInfo.mStatusListWebRq) {
            // only Status_complete is valid to save cache.
            return;
        }
        AlbumCacheDtoAlbumsList listCache = cacheInfo.mWebDataList;
        if (listCache == null || listCache.mAlbums == null || listCache.mAlbums.size() < 0) {
            PmoLog.i(TAG, "listCache is invalid.");
            return;
        }

        try {
            // The cache manager calls back onAlbumListCacheSaved when the save finishes.
            mAlbumCacheMgr.startToSaveAlbumListCache(mIsMyAlbum, listCache, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

    }

    public void onAlbumListCacheSaved() {
        PmoLog.d(TAG, "saved.");
    }

    // 
    // Restore AdditionalInfo Cache (#TopItem, #User/FriendInfo, ..)
    //
    private void restoreAdditionalInfoCache() {

        // null check
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
            return;
        }

        try {
            // Unlike the list restore, this one sets no status. Its callback checks the web status
            // instead.
            mAlbumCacheMgr.startToRestoreAdditionalInfoCache(mIsMyAlbum, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Restored top items and friend info are passed on only while web paging is in progress. In
     * NONE the result is logged as out of sequence; in COMPLETE it is ignored.
     */
    public void onAlbumAdditionalInfoCacheRestored(AlbumCacheDtoAdditionalInfo restoreData) {
        if (mCacheInfo == null) {
            PmoLog.e(TAG, "mListCacheStatus is null.");
            return;
        }
        if (restoreData == null) {
            PmoLog.i(TAG, "restoreData is null.");
            return;
        }

        // set data
        switch (mCacheInfo.mStatusListWebRq) {
        case AlbumCacheInfo.STATUS_NONE:
            PmoLog.e(TAG, "invalid sequence.");
            break;
        case AlbumCacheInfo.STATUS_REQUESTING:
            if (mListener != null) mListener.onFetchedAdditionalInfo(restoreData.mTopItemMap, restoreData.mFriendInfoMap);
            break;
        case AlbumCacheInfo.STATUS_COMPLETE:
            // Fetched album list data already.
            break;
        default:
            PmoLog.e(TAG, "not impl.");
        }
    }

    /**
     * Builds the extra-info cache from what the adapter currently holds. Friend info is saved only
     * for shared albums and stays null for the user's own albums.
     */
    public void saveAdditionalInfoCache(AlbumCacheInfo cacheInfo) {

        // null checK
        if (mAlbumCacheMgr == null) {
            PmoLog.e(TAG, "mAlbumCacheMgr is null.");
            return;
        }

        AlbumListAdapter adapter = null;
        if (mListener != null) adapter = mListener.onGetAlbumListAdapter();
        if (adapter == null) {
            PmoLog.e(TAG, "mAdapter is null.");
            return;
        }

        AlbumCacheDtoAdditionalInfo saveCache = new AlbumCacheDtoAdditionalInfo(null, null);
        ArrayList<AlbumDto> loadedAlbumList = adapter.getAlbumDatas();
        TreeMap<String, ContentDto> loadedTopItemMap = adapter.getAlbumTopItemInfoMap();
        TreeMap<String, AlbumCacheDtoFriendInfo> loadedUserInfoMap = adapter.getFriendUserInfoMap();

        // filter
        switch (mCacheInfo.mStatusListWebRq) {
        case AlbumCacheInfo.STATUS_NONE:
        case AlbumCacheInfo.STATUS_REQUESTING:
            // not saved.
            saveCache.mTopItemMap = mAlbumCacheMgr.filterIgnoreTopItemMap(false, null, loadedTopItemMap);
            if(!mIsMyAlbum){
                saveCache.mFriendInfoMap = mAlbumCacheMgr.filterIgnoreUserInfoMap(false, null, loadedUserInfoMap);
            }
            break;
        case AlbumCacheInfo.STATUS_COMPLETE:
            // all web response data cached
            saveCache.mTopItemMap = mAlbumCacheMgr.filterIgnoreTopItemMap(true, loadedAlbumList, loadedTopItemMap);
            if(!mIsMyAlbum){
                saveCache.mFriendInfoMap = mAlbumCacheMgr.filterIgnoreUserInfoMap(true, loadedAlbumList, loadedUserInfoMap);
            }
            break;
        default:
            PmoLog.e(TAG, "not impl.");
            // An unknown status saves nothing.
            return;
        }

        // save
        try {
            mAlbumCacheMgr.startToSaveAdditionalInfoCache(mIsMyAlbum, saveCache, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public void onAlbumAdditionalInfoCacheSaved() {
        PmoLog.i(TAG, "saved.");
    }

    //
    // Cancel
    //
    // Cancel AlbumCacheManager
    private void cancelAlbumCacheManager() {
        // Used by a clearing refresh and when a web page arrives while the list restore is still
        // pending. Any exception from cancelAll is only logged.
        try {
            if (mAlbumCacheMgr != null) {
                mAlbumCacheMgr.cancelAll();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

}

/*
 * Connects the album-list screens to the web request manager and the image cache. Activity-side
 * callers ask for paged lists of the user's own albums or of shared albums. Adapter-side callers
 * ask for album picture info, rectangle thumbnails, a friend's user info and avatars. Every
 * request passes this object as its callback, and each response is turned into simple values
 * before going to one of the two registered listeners. A response that arrives while its listener
 * is unset is dropped. While the inherited mRequestManager is null, request methods log and post
 * nothing.
 */
package com.draratro.pmo.pmoa.album;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumPictureItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

/**
 * Implements each callback interface because every request below names this object as its
 * listener.
 */
public class AlbumListPmoWebConnect extends PmoWebImageCache implements
    UserAlbumsListener,
    FriendsAlbumsListener,
    FetchImageListener.OnFetchRectThumbnailListener,
    UserInfoListener,
    FetchImageListener.OnFetchAvatarImageListener,
    AlbumPictureItemListener {

    private static final String TAG = "AlbumListPmoWebConnect";

    /**
     * Receives both album-list results; stays null until setListenerForActivity is called, and
     * list responses are discarded while it is null.
     */
    private AlbumListPmoWebConnectListenerForFetcher mListenerForActivity = null;
    /**
     * Receives picture info, thumbnail refresh, user info and avatar results;
     * requestAlbumPictureInfo refuses to post while this is null.
     */
    private AlbumListPmoWebConnectListenerForAdapter mListenerForAdapter = null;

    /**
     * Activity などからのリクエストをここから行う
     * リクエストの結果は setListenerForActivity で登録
     * された mListenerForActivity に上がってくる
     * 
     * @param activity
     */
    public AlbumListPmoWebConnect(PmoBaseActivity activity) {
        super(activity);
    }

    public void setListenerForActivity(AlbumListPmoWebConnectListenerForFetcher listener) {
        // A null argument is rejected, so a listener registered earlier stays in place and this
        // setter cannot clear it.
        if (null == listener) {
            PmoLog.e(TAG, "setListenerForActivity() : listener is null.");
        } else {
            mListenerForActivity = listener;
        }
    }

    public void setListenerForAdapter(AlbumListPmoWebConnectListenerForAdapter listener) {
        if (null == listener) {
            PmoLog.e(TAG, "setListenerForAdapter() : listener is null.");
        } else {
            mListenerForAdapter = listener;
        }
    }

    // ---------------------------------------------------------------------
    // AlbumListAdapter
    // ---------------------------------------------------------------------

    /**
     * アルバムの写真情報を要求する
     * 結果は mListenerForAdapter に上がってくる
     * 
     * @param albumId
     */
    public void requestAlbumPictureInfo(String albumId) {

        if ( (null == albumId) || albumId.isEmpty() ) {
            PmoLog.e(TAG, "requestAlbumPictureInfo() : ");
        }

        if ( null == mRequestManager ) {
            PmoLog.e(TAG, "requestAlbumPictureInfo() : mRequestManager is null.");
            return ;
        }

        // The response would have nowhere to go, so the request is not sent at all.
        if ( null == mListenerForAdapter ) {
            PmoLog.e(TAG, "requestAlbumPictureInfo() : mListenerForAdapter is null.");
            return ;
        }

        // 取得するプロパティの ID
        int[] partialPropertyIdList = new int[] {
                144,
                68,
                143,
                141,
                221,
                64,
                155
        };

        // No user data is needed because the response identifies the album through
        // context.getId().
        Object userData = null;
        mRequestManager.postAlbumPictureItemRequest( albumId,
                partialPropertyIdList,
                userData,
                this );
    }

    /**
     * Reports one of three outcomes: NOT_FOUND gives an empty LibraryItem, SUCCEEDED with a result
     * gives result.mItem, and anything else gives null. For example, SUCCEEDED with a null result
     * falls to the last branch and reports null, so the adapter can tell "no such album" apart
     * from a failed request.
     */
    @Override
    public void onAlbumPictureItemResponse(AlbumPictureItemContext context,
                                           WebRequestManager.ResponseStatus status,
                                           AlbumPictureItemResult result) {

        if (null == mListenerForAdapter) {
            PmoLog.e(TAG, "mListenerForAdapter == null");
            return ;
        }

        // Without a context there is no album id to report, so the adapter gets no callback for
        // this response.
        if (null == context) {
            PmoLog.e(TAG, "context == null");
            return ;
        }

        if (WebRequestManager.ResponseStatus.NOT_FOUND == status) {
            PmoLog.d(TAG, "status: " + status);

            // 見つからない場合は空のアイテムを返す
            LibraryItem tmlemptyItem = new LibraryItem();

            mListenerForAdapter.onResponseAlbumPictureInfo(context.getId(), tmlemptyItem);

        } else if (WebRequestManager.ResponseStatus.SUCCEEDED == status && null != result) {
            mListenerForAdapter.onResponseAlbumPictureInfo(context.getId(), result.mItem);
        } else {
            mListenerForAdapter.onResponseAlbumPictureInfo(context.getId(), null);
        }
    }

    // ---------------------------------------------------------------------
    // UserAlbumsFetcher
    // ---------------------------------------------------------------------
    public boolean requestUserAlbumList(int index,
            int limit,
            String order,
            AlbumRequestMgrUserData userData) {

        // True means the request was posted, not that it succeeded; false only when there is no
        // request manager.
        boolean ret = true;

        if (null == mRequestManager) {
            PmoLog.e(TAG, "requestUserAlbumList() : mRequestManager is null.");
            ret = false;
        } else {
            // userData travels in the request context so the response handler can hand it back for
            // a retry.
            mRequestManager.postUserAlbumsRequest(index, limit, order, userData, this);
        }

        return ret;
    }

    @Override
    public void onUserAlbumsResponse(UserAlbumsContext context,
            WebRequestManager.ResponseStatus status, UserAlbumsResult result) {

        boolean bRetry = false;
        AlbumRequestMgrUserData userData = null;

        // A non-success status, a missing result or a missing context all count as failure.
        // checkRetryRequest decides from context and status whether to retry, and only then is the
        // original user data pulled back out so the caller can post it again.
        if (WebRequestManager.ResponseStatus.SUCCEEDED != status || null == result || null == context) {

            bRetry = AlbumRequestMgrUserData.checkRetryRequest(context, status);
            if (bRetry) {
                PmoLog.d(TAG, "retry!");
                userData = AlbumRequestMgrUserData.getUserData(context);
            } else {
                PmoLog.e(TAG, "request failed.");
            }
        }

        // -1 marks an unknown page index when the context is missing.
        int index = -1;
        if (null != context) {
            index = context.getIndex();
        }

        // Total stays 0 when there is no result, so a failed page reports zero albums.
        int total = 0;
        if (null != result) {
            total = result.mTotalAlbums;
        }

        ArrayList<AlbumDto> albumList = AlbumDto.convertFromUserAlbumsResult(result);

        // Called on failure as well as success; status and bRetry let the activity decide whether
        // to repost with userData.
        if (null != mListenerForActivity) {
            mListenerForActivity.onResponseUserAlbumList(status, bRetry, userData, total, albumList, index);
        }
    }

    // ---------------------------------------------------------------------
    // FriendsAlbumsFetcher
    // ---------------------------------------------------------------------

    public boolean requestSharedAlbumList(int index,
                                          int limit,
                                          String order,
                                          AlbumRequestMgrUserData userData) {

        boolean ret = true;

        if (null == mRequestManager) {
            PmoLog.e(TAG, "requestSharedAlbumList() : mRequestManager is null.");
            ret = false;
        } else {
            // Same flow as requestUserAlbumList, but posts a friends-albums request whose response
            // comes to onFriendsAlbumsResponse.
            mRequestManager.postFriendsAlbumsRequest(index, limit, order, userData, this);
        }

        return ret;
    }

    @Override
    public void onFriendsAlbumsResponse(FriendsAlbumsContext context,
            WebRequestManager.ResponseStatus status, FriendsAlbumsResult result) {

        boolean bRetry = false;
        AlbumRequestMgrUserData userData = null;

        // Mirrors the failure and retry handling of onUserAlbumsResponse, including the -1 index
        // and 0 total defaults.
        if (WebRequestManager.ResponseStatus.SUCCEEDED != status || null == result || null == context) {

            bRetry = AlbumRequestMgrUserData.checkRetryRequest(context, status);
            if (bRetry) {
                PmoLog.d(TAG, "retry!!");
                userData = AlbumRequestMgrUserData.getUserData(context);
            } else {
                PmoLog.e(TAG, "request failed.");
            }
        }

        int index = -1;
        if (null != context) {
            index = context.getIndex();
        }

        int total = 0;
        if (null != result) {
            total = result.mTotalAlbums;
        }

        ArrayList<AlbumDto> albumList = AlbumDto.convertFromFriendsAlbumsResult(result);

        if (null != mListenerForActivity) {
            mListenerForActivity.onResponseSharedAlbumList(status, bRetry, userData, total, albumList, index);
        }
    }

    // ---------------------------------------------------------------------
    // 共通 Rectangle 型 サムネイル画像取得
    // ---------------------------------------------------------------------

    /**
     * AlbumThumbnail 取得リクエスト
     * 
     * @param req サムネイルの要求
     * @param resultListHolder
     * @return AlbumListItemHolder.ResultAlbumListHolderRequest
     */
    public AlbumListItemHolder.ResultAlbumListHolderRequest requestAlbumThumbnail(RectThumbnailRequest req,
            AlbumListItemHolder.ResultAlbumListHolderRequest resultListHolder) {

        // Fills in and returns the same holder it was given; a null holder is returned unchanged.
        if (null == resultListHolder) {
            PmoLog.e(TAG, "requestAlbumThumbnail() : resultListHolder is null.");
        } else if (null == mRequestManager) {
            // The holder keeps the bitmap and flag it had from the previous call.
            PmoLog.w(TAG, "requestAlbumThumbnail() : mRequestManager is null.");
            // 前回から変更しない
        } else {
            // Checks the cache first. The same 26 is passed when posting below, so the lookup and
            // the fetch use matching settings.
            RectThumbnailResult result = getCachedRectThumbnail(req, 26);
            if ( null == result ) {
                PmoLog.e(TAG, "onFromHolderGetAlbumThumbBitmap() : result is null.");
                // With no cache result, a broken-image placeholder sized to the requested
                // destination width and height is shown, and mGotTrueImage is false so the caller
                // knows it is not the real thumbnail.
                resultListHolder.mGotTrueImage = false;
                resultListHolder.mBitmap = getRectBrokenImage(req.dstWidth, req.dstHeight);
            } else {
                // The bitmap is taken from the result before the switch, whatever the result code.
                resultListHolder.mBitmap = result.image;

                switch(result.result) {
                case SUCCEEDED:
                    resultListHolder.mGotTrueImage = true;
                    break;

                case NOT_CACHED:
                    // Starts a fetch. When it completes, onRectThumbnailFetched tells the adapter
                    // to refresh, and the next call here finds the image cached.
                    postRectThumbnailRequest(req, this, 26);
                    break;

                case FAILED:
                    //TODO: キャッシュ取得失敗は未考慮
                    break;

                case LOADING:
                    //TODO: ローディングは未考慮
                    break;

                case PENDING:
                    //TODO: ペンディングは未考慮
                    break;

                // Any other code clears both the flag and the bitmap.
                default:
                    PmoLog.e(TAG, "getAlbumThumbImage() : not impl.");
                    resultListHolder.mGotTrueImage = false;
                    resultListHolder.mBitmap = null;
                    break;
                }
            }
        }

        return resultListHolder;
    }

    /**
     * OnFetchRectThumbnailListener#onRectThumbnailFetched
     * webCache 共通 のコールバック
     */
    @Override
    public void onRectThumbnailFetched(RectThumbnailResult result) {
        if ( null != mListenerForAdapter ) {
            mListenerForAdapter.onResponseAlbumThumbnail();
        }
    }

    // ---------------------------------------------------------------------
    // Public Methods : Friend Album Request
    // ---------------------------------------------------------------------

    public void requestFriendUserInfo(String albumId, String userId) {
        if (null == mRequestManager) {
            PmoLog.e(TAG, "requestFriendAlbumInfo() : mRequestManager");
        } else {
            // The album id is wrapped as request user data so the response can be matched back to
            // the album it was requested for.
            UserDataFriendAlbumInfo userData = new UserDataFriendAlbumInfo(albumId);
            mRequestManager.postUserInfoRequest(userId, userData, this);
        }
    }

    @Override
    public void onUserInfoResponse(UserInfoContext context, WebRequestManager.ResponseStatus status, UserInfoResult result) {
        UserDataFriendAlbumInfo ret = null;

        // ret stays null unless the status is SUCCEEDED, result and context are present, and the
        // context's user data is a UserDataFriendAlbumInfo. In that case the user info is stored
        // into that same object, which is then passed on.
        if (null != status && WebRequestManager.ResponseStatus.SUCCEEDED == status) {
            if (null == result) {
                PmoLog.e(TAG, "onUserInfoResponse() : result is invalid.");
            } else if (null == context) {
                PmoLog.e(TAG, "onUserInfoResponse() : result is invalid.");
            } else {
                Object obj = context.getUserData();
                if (null != obj && obj instanceof UserDataFriendAlbumInfo) {
                    ret = (UserDataFriendAlbumInfo) obj;
                    if (null != ret) {
                        ret.mUserInfo = result;
                    }
                } else {
                    PmoLog.e(TAG, "onUserInfoResponse() : obj is invalid.");
                }
            }
        } else {
            PmoLog.e(TAG, "onUserInfoResponse() : status is invalid.");
        }

        // The adapter is called on failure too, with null in place of the album info.
        if ( null != mListenerForAdapter ) {
            mListenerForAdapter.onResponseUserInfo(ret);
        }
    }

    public void requestFriendUserAvator(AvatarImageRequest reqAvator, String albumId, String userId) {
        if (null == mRequestManager) {
            PmoLog.e(TAG, "requestFriendAlbumInfo() : mRequestManager");
        } else {
            // Uses the image cache's avatar request; the result arrives at onAvatarImageFetched.
            postAvatarImageRequest(reqAvator, this);
        }
    }

    @Override
    public void onAvatarImageFetched(AvatarImageResult result) {
        // Success needs both a result and a non-null avatar; the adapter receives only this flag,
        // not the image.
        boolean bSuccess = false;
        if (null == result) {
            PmoLog.e(TAG, "onUserInfoResponse() : result is invalid.");
        } else if (null == result.avatar) {
            PmoLog.e(TAG);
        } else {
            bSuccess = true;
        }

        if ( null != mListenerForAdapter ) {
            mListenerForAdapter.onResponseUserAvator(bSuccess);
        }
    }

    // ---------------------------------------------------------------------
    // interfaces
    // ---------------------------------------------------------------------

    /**
 * Send the data to be added to context from web request by this below interface.
 */
    public static class UserDataFriendAlbumInfo {
        public String     mAlbumId = null;
        public UserInfoResult mUserInfo = null;

        UserDataFriendAlbumInfo(String albumId) {
            mAlbumId = albumId;
        }
    }

    // listener for activity or fragment
    public interface AlbumListPmoWebConnectListenerForFetcher {
        /**
         * userData is non-null only when bRetry is true, total is 0 without a result, and index is
         * -1 without a context.
         */
        public void onResponseUserAlbumList(WebRequestManager.ResponseStatus status,
                                            boolean bRetry,
                                            AlbumRequestMgrUserData userData,
                                            int total,
                                            ArrayList<AlbumDto> albumList,
                                            int index);
        /**
         * Same values and defaults as onResponseUserAlbumList, for the shared-album request.
         */
        public void onResponseSharedAlbumList(WebRequestManager.ResponseStatus status,
                                              boolean bRetry,
                                              AlbumRequestMgrUserData userData,
                                              int total,
                                              ArrayList<AlbumDto> albumList,
                                              int index);
    }

    // listener for AlbumListAdapter, and so on.
    public interface AlbumListPmoWebConnectListenerForAdapter {
        /**
         * Called after every rectangle thumbnail fetch, with no details about which image arrived.
         */
        public void onResponseAlbumThumbnail();
        /**
         * Receives null when the request failed or its user data was not a
         * UserDataFriendAlbumInfo.
         */
        public void onResponseUserInfo(UserDataFriendAlbumInfo userData);
        public void onResponseUserAvator(boolean bExists);
        /**
         * An empty item means the album was not found; null means the request failed in some other
         * way.
         */
        public void onResponseAlbumPictureInfo(String albumId, LibraryItem item);
    }
}

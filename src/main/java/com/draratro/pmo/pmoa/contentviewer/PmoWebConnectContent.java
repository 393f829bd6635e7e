/*
 * Sends single-item requests through the web request manager (delete, removal from an album or a
 * shared collection, title/description and orientation updates, and fetches of sound-photo, video
 * and owner info) and turns each asynchronous reply into one callback on a listener the caller
 * supplied. Each request method passes the caller's listener as opaque userData, and passes either
 * this object or an anonymous adapter as the response callback. The matching handler recovers the
 * listener from the request context by an instanceof check. It then validates context, status and
 * result inside one try block. Any failure is logged and turns a SUCCEEDED status into UNKNOWN,
 * while other statuses pass through unchanged, and no callback happens if userData is not the
 * expected listener type.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.content.ContentOwnerDto;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the four response listener interfaces directly so that delete, album removal,
 * shared-collection removal and item updates can pass this as their callback. Library-item and
 * user-info requests use anonymous adapters instead.
 */
public class PmoWebConnectContent extends PmoWebImageCache
                                  implements RemoveAlbumItemsListener,
                                             UpdateItemListener,
                                             DeleteItemsListener,
                                             RemoveSsCollectionItemsListener {

    private static final String TAG = "PmoWebConnectContent";

    /**
     * Adds no state of its own; every request goes through mRequestManager inherited from
     * PmoWebImageCache.
     */
    public PmoWebConnectContent(final PmoBaseActivity activity) {
        super(activity);
    }

    // コンテンツ削除結果リスナー
    public interface DeleteItemListener {
        /**
         * Receives the server status, or UNKNOWN in place of SUCCEEDED when the reply fails
         * validation.
         */
        void onItemDeleted(final WebRequestManager.ResponseStatus status);
    }

    /**
     * コンテンツ削除要求を開始する
     */
    public WebRequestFuture<DeleteItemsResult> requestDeleteItem(final String itemId,
                                                                 final DeleteItemListener listener)
                                                                 throws IllegalStateException {
        // Wraps the single id in a one-element list because the delete call takes a list. The
        // response handler later insists on exactly one requested id and one succeeded id.
        PmoLog.d(TAG, "item: " + itemId);
        // Runs before anything is posted; this check is the failure path behind the declared
        // IllegalStateException.
        PmoVerifier.verifyRequestManager(mRequestManager);

        final List<String> itemIds = new ArrayList<String>(1);
        itemIds.add(itemId);
        // Held as a plain Object because the manager carries userData without knowing its type;
        // onDeleteItemsResponse recovers it by type.
        final Object userData = listener;

        // Passing this as the callback routes the reply to onDeleteItemsResponse below, and the
        // returned future comes straight from the manager.
        return mRequestManager.postDeleteItemsRequest(
                itemIds,
                userData,
                this);
    }

    @Override
    public void onDeleteItemsResponse(final DeleteItemsContext context, final WebRequestManager.ResponseStatus status, final DeleteItemsResult result) {
        PmoLog.d(TAG, "status: " + status);

        // sta starts as the server status and is rewritten only in the catch block.
        WebRequestManager.ResponseStatus sta = status;
        // Stays null until userData passes the type check, so a wrong userData means no callback
        // at all.
        DeleteItemListener listener = null;

        // Every check below throws on failure, and the single catch turns any throw, including a
        // null list or result field, into the status downgrade.
        try {
            // 異常発生時は UNKNOWN 扱いとする
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            // userData is exactly the listener handed to requestDeleteItem; anything else aborts
            // before listener is set.
            if (userData != null && userData instanceof DeleteItemListener) {
                listener = (DeleteItemListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            // The request always carried one id, so any other count means the context does not
            // match a single-item delete.
            if (context.getItemIds().size() != 1) {
                throw new IllegalStateException("invalid context");
            }

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);

            // Example: a reply listing two succeeded ids, or none, counts as a failure even when
            // the server said SUCCEEDED, and the listener then gets UNKNOWN.
            if (result.mSucceededIds.size() != 1) {
                throw new IllegalStateException("invalid result");
            }

            final String itemId = result.mSucceededIds.get(0);
            // The returned id must be non-empty and equal the requested one. For example,
            // requesting abc and getting back abd fails here.
            if (TextUtils.isEmpty(itemId) || !itemId.equals(context.getItemIds().get(0))) {
                throw new IllegalStateException("invalid itemId");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // Only SUCCEEDED is downgraded; any other status is forwarded unchanged, so the caller
            // still sees the original error.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        // Placed outside the try so that a recovered listener hears exactly once, whichever later
        // check failed.
        if (listener != null) {
            listener.onItemDeleted(sta);
        }
    }

    // アルバムからのアイテム削除結果リスナー
    public interface RemoveItemFromMyCollectionListener {
        void onItemRemovedFromMyCollection(final WebRequestManager.ResponseStatus status);
    }

    /**
     * アルバム共有済みの共有履歴からアイテムIDを削除する
     */
    public WebRequestFuture<RemoveAlbumItemsResult> requestRemoveItemFromMyCollection(final String albumId,
                                                                                      final String itemId,
                                                                                      final RemoveItemFromMyCollectionListener listener) {
        // Same shape as requestDeleteItem but scoped to albumId. The album id comes back as
        // context.getId() for the handler to check.
        PmoLog.d(TAG, "album: " + albumId + " item: " + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        final List<String> itemIds = new ArrayList<String>(1);
        itemIds.add(itemId);
        final Object userData = listener;

        // The reply arrives at onRemoveItemsResponse through this.
        return mRequestManager.postRemoveAlbumItemsRequest(
                albumId,
                itemIds,
                userData,
                this);
    }

    @Override
    public void onRemoveItemsResponse(final RemoveAlbumItemsContext context,
            final WebRequestManager.ResponseStatus status, final RemoveAlbumItemsResult result) {
        // Mirrors onDeleteItemsResponse with an added album-id check; each failed check throws
        // into the shared catch.
        PmoLog.d(TAG, "status: " + status);

        RemoveItemFromMyCollectionListener listener = null;
        WebRequestManager.ResponseStatus sta = status;

        try {
            // 異常発生時は UNKNOWN 扱いとする
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof RemoveItemFromMyCollectionListener) {
                listener = (RemoveItemFromMyCollectionListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            if (context.getItemIds().size() != 1) {
                throw new IllegalStateException("invalid context");
            }

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);

            if (result.mSucceededIds.size() != 1) {
                throw new IllegalStateException("invalid result");
            }

            // An empty album id in the context fails validation even when the item id would match,
            // and it is checked before the item id.
            if (TextUtils.isEmpty(context.getId())) {
                throw new IllegalStateException("albumId == empty");
            }

            // Empty ids and mismatched ids are separate checks, so the log tells them apart; the
            // mismatched value is included in the message.
            final String itemId = result.mSucceededIds.get(0);
            if (TextUtils.isEmpty(itemId)) {
                throw new IllegalStateException("itemId == empty");
            }

            // 要求したアイテムIDと一致するか
            if (!itemId.equals(context.getItemIds().get(0))) {
                throw new IllegalStateException("invalid itemId: " + itemId);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            listener.onItemRemovedFromMyCollection(sta);
        }
    }

    // 共有コレクションからのアイテム削除結果リスナー
    public interface RemoveItemFromSsCollectionListener {
        void onItemRemovedFromSsCollection(final WebRequestManager.ResponseStatus status);
    }

    /**
     * 他のユーザからの共有されたコンテンツを削除する
     */
    public WebRequestFuture<RemoveSsCollectionItemsResult> requestRemoveItemFromSsCollection(
            final String collectionId,
            final String itemId,
            final RemoveItemFromSsCollectionListener listener) {

        // collectionId plays the part albumId plays in the album removal; the handler reads it
        // back through context.getId().
        PmoLog.d(TAG, "collection: " + collectionId + " item: " + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        final List<String> itemIds = new ArrayList<String>(1);
        itemIds.add(itemId);
        final Object userData = listener;

        // The reply is routed to onRemoveSsCollectionItemsResponse through this.
        return mRequestManager.postRemoveSsCollectionItemsRequest(
                collectionId,
                itemIds,
                userData,
                this);
    }

    /**
     * 他のユーザからの共有されたコンテンツを削除するの結果を受け取る
     */
    @Override
    public void onRemoveSsCollectionItemsResponse(final RemoveSsCollectionItemsContext context, final WebRequestManager.ResponseStatus status, final RemoveSsCollectionItemsResult result) {
        // Same validation sequence as onRemoveItemsResponse, with the collection id in place of
        // the album id.
        PmoLog.d(TAG, "status: " + status);

        RemoveItemFromSsCollectionListener listener = null;
        WebRequestManager.ResponseStatus sta = status;

        try {
            // 異常発生時は UNKNOWN 扱いとする
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof RemoveItemFromSsCollectionListener) {
                listener = (RemoveItemFromSsCollectionListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            if (context.getItemIds().size() != 1) {
                throw new IllegalStateException("invalid context");
            }

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);

            if (result.mSucceededIds.size() != 1) {
                throw new IllegalStateException("invalid result");
            }

            if (TextUtils.isEmpty(context.getId())) {
                throw new IllegalStateException("collectionId == empty");
            }

            final String itemId = result.mSucceededIds.get(0);
            if (TextUtils.isEmpty(itemId)) {
                throw new IllegalStateException("itemId == empty");
            }

            // 要求したアイテムIDと一致するか
            if (!itemId.equals(context.getItemIds().get(0))) {
                throw new IllegalStateException("invalid itemId: " + itemId);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            listener.onItemRemovedFromSsCollection(sta);
        }
    }

    // アイテム情報（タイトル・説明・向き）更新結果リスナー
    public interface UpdateItemInformationListener {
        /**
         * Shared by the title/description update and the orientation update. The callback carries
         * only a status, so it does not say which update finished.
         */
        void onItemInformationUpdated(final WebRequestManager.ResponseStatus status);
    }

    /**
     * 画像タイトルの更新をする
     */
    public WebRequestFuture<UpdateItemResult> requestUpdateItemInformation(
            final String itemId,
            final String title,
            final String description,
            final UpdateItemInformationListener listener) throws IllegalStateException {

        // Title and description go in one request, passed as given with no checks here; the reply
        // lands in onUpdateItemResponse.
        PmoLog.d(TAG, "itemId" + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        final Object userData = listener;

        return mRequestManager.postUpdateItemTitleDescriptionRequest(
                itemId,
                title,
                description,
                userData,
                this);
    }

    /**
     * Sends newOrientation as given without range checks; the reply goes to the same
     * onUpdateItemResponse as the title update.
     */
    public WebRequestFuture<UpdateItemResult> requestUpdateItemOrientation(
            final String itemId,
            final int newOrientation,
            final UpdateItemInformationListener listener) throws IllegalStateException {

        PmoLog.d(TAG, "itemId" + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        final Object userData = listener;
        return mRequestManager.postUpdateItemOrientationRequest(
                itemId,
                newOrientation,
                userData,
                this);
    }

    @Override
    public void onUpdateItemResponse(final UpdateItemContext context,
                                     final WebRequestManager.ResponseStatus status,
                                     final UpdateItemResult result) {
        // Lighter than the other handlers: it checks userData and status but never inspects
        // result, so a SUCCEEDED status is reported as SUCCEEDED whatever the result body holds.
        PmoLog.d(TAG, "status: " + status);

        WebRequestManager.ResponseStatus sta = status;
        UpdateItemInformationListener listener = null;

        try {
            // 異常発生時は UNKNOWN 扱いとする
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof UpdateItemInformationListener) {
                listener = (UpdateItemInformationListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            PmoVerifier.verifyResponseStatus(status);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            listener.onItemInformationUpdated(sta);
        }
    }

    // サウンドフォトステータス取得リスナー
    public interface SoundPhotoInfoListener {
        /**
         * soundPhotoStatus is the int that ContentHelper.getSoundPhotoStatus derives from the
         * server string; soundPhotoDuration is passed through unchecked and may be null.
         */
        void onSoundPhotoInfoFetched(final String itemId,
                                     final WebRequestManager.ResponseStatus status,
                                     final int soundPhotoStatus,
                                     final Integer soundPhotoDuration);
    }

    public WebRequestFuture<LibraryItemResult> requestSoundPhotoInfo(final String itemId,
                                                                     final SoundPhotoInfoListener listener)
                                                                     throws IllegalStateException {
        // The two ids in partialIdList go to postLibraryItemRequest unchanged. The caller's
        // listener rides as userData, and the adapter below receives the reply.
        PmoLog.d(TAG, "itemId: " + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        // サウンドフォトのステータスと再生時間
        final int[] partialIdList = {
                111,
                110
        };

        // リクエスト発行
        return mRequestManager.postLibraryItemRequest(itemId, partialIdList, listener, new LibraryItemListener() {

            // An anonymous adapter is used because requestVideoInfo needs the same
            // LibraryItemListener type routed to a different handler. The three lifecycle calls
            // are forwarded to this object so they behave as they do for the directly implemented
            // listeners.
            @Override
            public void onTokenExpired() {
                PmoWebConnectContent.this.onTokenExpired();
            }

            @Override
            public void onBeginRequest() {
                PmoWebConnectContent.this.onBeginRequest();
            }

            @Override
            public void onEndRequest() {
                PmoWebConnectContent.this.onEndRequest();
            }

            @Override
            public void onLibraryItemResponse(final LibraryItemContext context,
                                              final WebRequestManager.ResponseStatus status,
                                              final LibraryItemResult result) {
                // Routes the reply to the sound-photo handler; the caller's listener lives in the
                // context's userData, not in this adapter.
                PmoWebConnectContent.this.onSoundPhotoItemResponse(context, status, result);
            }
        });
    }

    private void onSoundPhotoItemResponse(final LibraryItemContext context,
                                          final WebRequestManager.ResponseStatus status,
                                          final LibraryItemResult result) {
        // listener and itemId are both set before the status and result checks, so every callback
        // that happens carries the context's item id, even for a failed request.
        PmoLog.d(TAG, "status: " + status);

        SoundPhotoInfoListener listener = null;
        String itemId = null;
        WebRequestManager.ResponseStatus sta = status;
        String soundPhotoStatus = null;
        Integer soundPhotoDuration = null;

        try {
            // 異常発生時は UNKNOWN 扱いで最後までコールバックする。
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数 (userData, itemId) の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof SoundPhotoInfoListener) {
                listener = (SoundPhotoInfoListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            itemId = context.getId();

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);
            // A SUCCEEDED reply with no item, or with an empty sound-photo status string, becomes
            // UNKNOWN.
            if (result.mItem == null) {
                throw new IllegalStateException("result.mItem == null");
            } else if (TextUtils.isEmpty(result.mItem.mSoundPhotoStatus)) {
                throw new IllegalStateException("result.mItem.mSoundPhotoStatus == empty");
            }

            soundPhotoStatus = result.mItem.mSoundPhotoStatus;
            // The duration is copied without a check, so it can be null even on success.
            soundPhotoDuration = result.mItem.mSoundPhotoDuration;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            // On failure soundPhotoStatus is still null here and is handed to
            // ContentHelper.getSoundPhotoStatus as null; the int sent is whatever that helper
            // returns for null.
            listener.onSoundPhotoInfoFetched(itemId, sta, ContentHelper.getSoundPhotoStatus(soundPhotoStatus), soundPhotoDuration);
        }
    }

    // 動画の URL とステータス・再生時間取得リスナー
    public interface VideoInfoListener {
        /**
         * videoDuration is 0 and videoUrl is null whenever validation stopped before they were
         * read.
         */
        void onVideoInfoFetched(final String itemId,
                                final WebRequestManager.ResponseStatus status,
                                final int videoStatus,
                                final String videoUrl,
                                final int videoDuration);
    }

    public WebRequestFuture<LibraryItemResult> requestVideoInfo(final String itemId,
                                                                final VideoInfoListener listener)
                                                                throws IllegalStateException {
        // Sends three partial ids this time; otherwise it uses the same adapter pattern as
        // requestSoundPhotoInfo and ends in onVideoItemResponse.
        PmoLog.d(TAG, "itemId" + itemId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        // 動画の URL・ステータス・再生時間
        final int[] partialIdList = {
            59,
            218,
            158
        };

        return mRequestManager.postLibraryItemRequest(itemId, partialIdList, listener, new LibraryItemListener() {

            // These lifecycle calls are forwarded exactly as in the sound-photo adapter.
            @Override
            public void onTokenExpired() {
                PmoWebConnectContent.this.onTokenExpired();
            }

            @Override
            public void onBeginRequest() {
                PmoWebConnectContent.this.onBeginRequest();
            }

            @Override
            public void onEndRequest() {
                PmoWebConnectContent.this.onEndRequest();
            }

            @Override
            public void onLibraryItemResponse(final LibraryItemContext context,
                                              final WebRequestManager.ResponseStatus status,
                                              final LibraryItemResult result) {
                PmoWebConnectContent.this.onVideoItemResponse(context, status, result);
            }
        });
    }

    private void onVideoItemResponse(final LibraryItemContext context,
                                     final WebRequestManager.ResponseStatus status,
                                     final LibraryItemResult result) {
        // Checks run in a fixed order: item, status string, status value, duration, URL. Each
        // value is stored only after its check passes, so a failure leaves the later values at
        // their defaults.
        PmoLog.d(TAG, "status: " + status);

        VideoInfoListener listener = null;
        String itemId = null;
        WebRequestManager.ResponseStatus sta = status;
        String videoStatus = null;
        int videoDuration = 0;
        String videoUrl = null;

        try {
            // 異常発生時は UNKNOWN 扱いで最後までコールバックする。
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数 (userData, itemId) の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof VideoInfoListener) {
                listener = (VideoInfoListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            itemId = context.getId();

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);
            if (result.mItem == null) {
                throw new IllegalStateException("result.mItem == null");
            } else if (TextUtils.isEmpty(result.mItem.mVideoStatus)) {
                throw new IllegalStateException("result.mItem.mVideoStatus == empty");
            }

            videoStatus = result.mItem.mVideoStatus;
            // Only a status that ContentHelper maps to 1 is accepted. Example: if it maps to
            // anything else, videoStatus is kept, the duration stays 0 and the URL stays null, and
            // a SUCCEEDED reply is reported as UNKNOWN along with that mapped status.
            if (ContentHelper.getVideoStatus(videoStatus) != 1) {
                throw new IllegalStateException("mVideoStatus == " + videoStatus);
            }

            // Checked before the assignment below, which unboxes the Integer into an int and would
            // throw on null.
            if (result.mItem.mVideoDuration == null) {
                throw new IllegalStateException("mVideoDuration == empty");
            }
            videoDuration = result.mItem.mVideoDuration;

            // An empty URL fails validation even after status and duration passed, leaving
            // videoUrl null while videoDuration already holds the server value.
            if (TextUtils.isEmpty(result.mItem.mVideoUrl)) {
                throw new IllegalStateException("mVideoUrl == empty");
            }

            videoUrl = result.mItem.mVideoUrl;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            // getVideoStatus is called again on whatever videoStatus holds, which is null if the
            // reply had no item or an empty status string.
            listener.onVideoInfoFetched(itemId, sta, ContentHelper.getVideoStatus(videoStatus), videoUrl, videoDuration);
        }
    }

    // コンテンツの所有者情報取得リスナー
    public interface OwnerInfoListener {
        /**
         * ownerInfo is null whenever validation failed; userId is the id that was requested.
         */
        void onUserInfoFetched(final String userId,
                               WebRequestManager.ResponseStatus status,
                               final ContentOwnerDto ownerInfo);
    }

    public WebRequestFuture<UserInfoResult> requestOwnerInfo(final String userId,
                                                             final OwnerInfoListener listener) 
                                                             throws IllegalStateException {
        // Same adapter forwarding as the library-item requests but with UserInfoListener; the
        // reply goes to onOwnerInfoResponse.
        PmoLog.d(TAG, "userId: " + userId);
        PmoVerifier.verifyRequestManager(mRequestManager);

        return mRequestManager.postUserInfoRequest(userId, listener, new UserInfoListener() {

            @Override
            public void onTokenExpired() {
                PmoWebConnectContent.this.onTokenExpired();
            }

            @Override
            public void onBeginRequest() {
                PmoWebConnectContent.this.onBeginRequest();
            }

            @Override
            public void onEndRequest() {
                PmoWebConnectContent.this.onEndRequest();
            }

            @Override
            public void onUserInfoResponse(final UserInfoContext context,
                                           final WebRequestManager.ResponseStatus status,
                                           final UserInfoResult result) {
                PmoWebConnectContent.this.onOwnerInfoResponse(context, status, result);
            }
        });
    }

    private void onOwnerInfoResponse(final UserInfoContext context,
                                     final WebRequestManager.ResponseStatus status,
                                     final UserInfoResult result) {
        // userId comes from the context rather than from the result. It is set before the status
        // checks, so every callback names the requested user.
        PmoLog.d(TAG, "status: " + status);

        OwnerInfoListener listener = null;
        String userId = null;
        WebRequestManager.ResponseStatus sta = status;
        ContentOwnerDto ownerInfo = null;

        try {
            // 異常発生時は UNKNOWN 扱いで最後までコールバックする。
            PmoVerifier.verifyRequestContext(context);

            // ２番目以降の引数 (userData, userId) の検査には userData が必須なので、最初にチェックする。
            final Object userData = context.getUserData();
            if (userData != null && userData instanceof OwnerInfoListener) {
                listener = (OwnerInfoListener) userData;
            } else {
                throw new IllegalStateException("illegal userData");
            }

            userId = context.getUserId();

            PmoVerifier.verifyResponseStatus(status);
            PmoVerifier.verifyRequestResult(result);

            // A missing avatar update date becomes new Date(0), the Unix epoch, so ContentOwnerDto
            // always receives a non-null date.
            Date modifiedDate = result.mAvatarUpdatedDate;
            if (modifiedDate == null) {
                modifiedDate = new Date(0);
            }

            // First and last names are passed without checks and may be null or empty; ownerInfo
            // stays null when any earlier check threw.
            ownerInfo = new ContentOwnerDto(userId, result.mFirstName, result.mLastName, modifiedDate);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                sta = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (listener != null) {
            listener.onUserInfoFetched(userId, sta, ownerInfo);
        }
    }
}

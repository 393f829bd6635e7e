/*
 * Holds the content list shown by the viewer and answers lookups by position or item id. It also
 * forwards per-item web actions (thumbnails, sound photo info, sound files, delete, removal from
 * an album or shared collection, title and rotation updates) to the PmoWebConnectContent given
 * through setPmoWebConnect, which must be set before any of those requests. Each request first
 * checks the index through getContent(int), which throws IllegalStateException. On success the
 * callback then changes the shared list or the ContentDto captured at request time, and the
 * caller's listener is called with the original index whatever the status. Icon status is stored
 * by item id, not by position.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  PMO Content list resolver class
 *
 */
class ContentListResolver {
    private static final String TAG = "ContentListResolver";
    private PmoWebConnectContent mPmoWebConnect;
    /**
     * Type code copied from the DTO; the remove requests accept only 2 (album) and 4 (shared
     * collection).
     */
    private int mContentListType = 0;
    private String mContentListId;
    private String mOwnerId;
    private int mStartIndex = -1;
    /**
     * Icon status keyed by item id, so an entry still belongs to the same item after others are
     * removed and positions shift. Entries are only added or read here.
     */
    private HashMap<String, Integer> mCidToIcon = new HashMap<String, Integer>();
    /**
     * Same list object as the DTO passed to setContentList, so removals here also change that
     * DTO's list.
     */
    private ArrayList<ContentDto> mContentList;

    public ContentListResolver() {}

    /**
     * Set content list
     *
     */
    public void setContentList(final ContentListDto listDto) {
        // The list is shared rather than copied; the title is not kept, which is why
        // getContentList returns a null title.
        this.mContentList = listDto.mList;
        this.mContentListId = listDto.mListId;
        this.mContentListType = listDto.mListType;
        this.mOwnerId = listDto.mOwnerId;
        this.mStartIndex = listDto.mStartIndex;
    }

    public ContentListDto getContentList() {
        // Builds a new DTO around the same list, passing null for the title because this class
        // does not store one.
        return new ContentListDto(this.mContentList, null, this.mContentListId,
                this.mContentListType, this.mOwnerId, this.mStartIndex);
    }

    /**
     * Set web connect
     *
     */
    public void setPmoWebConnect(final PmoWebConnectContent pmoWebConnect) {
        PmoLog.d(TAG);
        this.mPmoWebConnect = pmoWebConnect;
    }

    /**
     * Get list type
     *
     */
    public int getContentListType() {
        return this.mContentListType;
    }

    /**
     * Get content list size
     *
     */
    public int getContentListSize() {
        // A missing list counts as 0 items.
        return (this.mContentList == null ? 0 : this.mContentList.size());
    }

    /**
     * Get content list id
     *
     */
    public String getContentListId() {
        return this.mContentListId;
    }

    public int getStartIndex() {
        return this.mStartIndex;
    }

    public String getOwnerId() {
        return this.mOwnerId;
    }

    /**
     * Find index of content
     *
     */
    public int getIndex(final String itemId) {
        // Scans from the start and returns the position of the first item whose id matches
        // ignoring case, so "ABC" finds an item with id "abc". Returns -1 when there is no list,
        // the id is null or empty, or nothing matches.
        if (this.mContentList == null
                || TextUtils.isEmpty(itemId)) {
            return -1;
        }
        final int size = this.mContentList.size();
        for (int index = 0; index < size; index++) {
            final ContentDto content = this.mContentList.get(index);
            if (content != null
                    && (content.mId.compareToIgnoreCase(itemId) == 0)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Uses the same case-insensitive id match as getIndex but returns the item itself, or null
     * where getIndex would return -1.
     */
    public ContentDto getContent(final String itemId) {
        if (this.mContentList == null
                || TextUtils.isEmpty(itemId)) {
            return null;
        }
        final Iterator<ContentDto> itr = this.mContentList.iterator();
        while (itr.hasNext()) {
            final ContentDto content = itr.next();
            if (content != null
                    && (content.mId.compareToIgnoreCase(itemId) == 0)) {
                return content;
            }
        }
        return null;
    }

    /**
     * Removes only the first item whose id matches; does nothing if there is no list, the id is
     * empty or nothing matches.
     */
    public void removeContent(final String itemId) {
        if (this.mContentList == null
                || TextUtils.isEmpty(itemId)) {
            return;
        }
        final int size = this.mContentList.size();
        for (int index = 0; index < size; index++) {
            final ContentDto content = this.mContentList.get(index);
            if (content != null
                    && (content.mId.compareToIgnoreCase(itemId) == 0)) {
                // The loop must stop here: size was read before the loop, so continuing after a
                // removal would move past the shortened list.
                this.mContentList.remove(index);
                break;
            }
        }
    }

    /**
     * Get content
     *
     * @param index content index
     * @return content
     * @throws IllegalStateException if index is illegal
     */
    public ContentDto getContent(final int index) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        // Each check throws instead of returning null, so every request method below fails before
        // sending anything. For a list of 3 items, indexes 0 to 2 pass and 3 or -1 throw.
        if (this.mContentList == null) {
            throw new IllegalStateException("mContentList == null");
        }
        if (index < 0 || this.mContentList.size() <= index) {
            throw new IllegalStateException("invalid index: " + index);
        }
        final ContentDto content = this.mContentList.get(index);
        // Items with a null or empty id are rejected because every request sends content.mId to
        // the server.
        if (content == null || TextUtils.isEmpty(content.mId)) {
            throw new IllegalStateException("invalid content: " + index);
        }
        return content;
    }

    /**
     * Runs the same checks as getContent(int), but any failure is only logged and the status is
     * not stored.
     */
    public void setIconStatus(final int index, final int iconStatus) {
        PmoLog.d(TAG, "index: " + index);
        try {
            if (this.mCidToIcon == null) {
                throw new IllegalStateException("mCidToIcon == null");
            }
            if (this.mContentList == null) {
                throw new IllegalStateException("mContentList == null");
            }
            if (index < 0 || this.mContentList.size() <= index) {
                throw new IllegalStateException("invalid index: " + index);
            }
            final ContentDto content = this.mContentList.get(index);
            if (content == null || TextUtils.isEmpty(content.mId)) {
                throw new IllegalStateException("invalid content: " + index);
            }
            // Storing by id means a later status for the same item replaces the earlier one.
            this.mCidToIcon.put(content.mId, iconStatus);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Get icon status
     *
     * @param index content index
     * @return iconStatus
     */
    public Integer getIconStatus(final int index) {
        PmoLog.d(TAG, "index: " + index);
        Integer iconStatus = null;
        try {
            if (this.mCidToIcon == null) {
                throw new IllegalStateException("mCidToIcon == null");
            }
            if (this.mContentList == null) {
                throw new IllegalStateException("mContentList == null");
            }
            if (index < 0 || this.mContentList.size() <= index) {
                throw new IllegalStateException("invalid index: " + index);
            }
            final ContentDto content = this.mContentList.get(index);
            if (content == null || TextUtils.isEmpty(content.mId)) {
                throw new IllegalStateException("invalid content: " + index);
            }

            iconStatus = this.mCidToIcon.get(content.mId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return iconStatus;
    }

    /**
     * Get content image from cache
     * @param index content index
     * @param width target width and height
     * @return rectThumbnail
     * @throws IllegalStateException if index is illegal
     */
    public RectThumbnailResult getCachedContentImage(final int index, final int width) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        // Throws before the cache is touched if the index is invalid.
        final ContentDto content = getContent(index);
        // Square request: width is used for both sides. The last argument is null here, while
        // postContentImageRequest passes the index.
        final RectThumbnailRequest request = new RectThumbnailRequest(content, width, width, null);
        // The cached lookup and the posted request both pass 12 as the last argument.
        return this.mPmoWebConnect.getCachedRectThumbnail(request, 12);
    }

    /**
     * Post content image request
     * @param index content index
     * @param width target width and height
     * @param listener callback listener
     * @throws IllegalStateException if index is illegal
     */
    public void postContentImageRequest(final int index, final int width,
            final OnContentImageFetchListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        // Same square size as getCachedContentImage, with the index passed as the last argument.
        final RectThumbnailRequest request = new RectThumbnailRequest(content, width, width, index);
        this.mPmoWebConnect.postRectThumbnailRequest(request, new FetchImageListener.OnFetchRectThumbnailListener() {
            @Override
            public void onRectThumbnailFetched(final RectThumbnailResult result) {
                PmoLog.d(TAG, "index: " + index);
                if (listener != null) {
                    // Only the index reaches the listener; the fetched result itself is not
                    // forwarded.
                    listener.onContentImageFetched(index);
                }
            }
        }, 12);
    }

    /**
     * Callback listener of content image fetch
     */
    public interface OnContentImageFetchListener {
        void onContentImageFetched(final int index);
    }

    /**
     * Request sound photo info
     * @throws IllegalStateException if index is illegal
     */
    public void requestSoundPhotoInfo(final int index,
            final OnContentSoundPhotoInfoFetchListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        // The callback writes into the content object captured here, not into whatever sits at
        // this index when the reply arrives.
        this.mPmoWebConnect.requestSoundPhotoInfo(content.mId,
                new PmoWebConnectContent.SoundPhotoInfoListener() {
            @Override
            public void onSoundPhotoInfoFetched(final String itemId,
                    final WebRequestManager.ResponseStatus status,
                    final int soundPhotoStatus,
                    final Integer duration) {
                // The sound photo fields change only on success; the listener is called in every
                // case.
                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    content.mSoundPhotoStatus = soundPhotoStatus;
                    content.mSoundPhotoDuration = duration;
                }
                if (listener != null) {
                    listener.onContentSoundPhotoInfoFetched(index);
                }
            }
        });
    }

    /**
     * Callback listener of soundphoto info fetch
     */
    public interface OnContentSoundPhotoInfoFetchListener {
        void onContentSoundPhotoInfoFetched(final int index);
    }

    /**
     * Request sound
     * @throws IllegalStateException if index is illegal
     */
    public boolean requestSoundFile(final int index,
            final OnContentSoundFetchListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        final SoundFileRequest request = new SoundFileRequest(content);
        // Returns whatever postSoundFileRequest returns for this request.
        return this.mPmoWebConnect.postSoundFileRequest(request, new FetchImageListener.OnFetchSoundFileListener() {
            @Override
            public void onSoundFileFetched(final SoundFileResult result) {
                PmoLog.d(TAG, "index: " + index);
                // A null result is passed on as a null file, so the listener must handle null.
                final File file = (result != null) ? result.file : null;
                if (listener != null) {
                    listener.onContentSoundFetched(index, file);
                }
            }
        });
    }

    /**
     * Callback listener of sound fetch
     */
    public interface OnContentSoundFetchListener {
        void onContentSoundFetched(final int index, final File file);
    }

    /**
     * Request item delete
     *
     * @param index content index
     * @param listener callback listener of result
     * @throws IllegalStateException if index is illegal
     */
    public WebRequestFuture<DeleteItemsResult> requestDeleteItem(final int index,
            final OnContentDeleteListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        return this.mPmoWebConnect.requestDeleteItem(content.mId, new PmoWebConnectContent.DeleteItemListener() {
            @Override
            public void onItemDeleted(final WebRequestManager.ResponseStatus status) {
                ContentDto deletedContent = null;
                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    // Removes by id, since earlier removals may have shifted the indices. On failure
                    // the listener still runs and gets a null content.
                    final int current = ContentListResolver.this.getIndex(content.mId);
                    // Gives the removed item to the listener, or null if another action has
                    // already removed that id.
                    deletedContent = (current >= 0)
                            ? ContentListResolver.this.mContentList.remove(current) : null;
                } else {
                    PmoLog.e(TAG, ("STATUS:" + status + " item:" + content.mId));
                }
                if (listener != null) {
                    // index is the position at request time, which may no longer match the list if
                    // other items were removed meanwhile.
                    listener.onContentDeleted(index, deletedContent, status);
                }
            }
        });
    }

    /**
     * Callback listener of delete
     */
    public interface OnContentDeleteListener {
        void onContentDeleted(final int index,
                final ContentDto content,
                final WebRequestManager.ResponseStatus status);
    }

    /**
     * Request remove item from my collection
     *
     * @param index
     * @param listener
     * @throws IllegalStateException if index is illegal
     */
    public WebRequestFuture<RemoveAlbumItemsResult> requestRemoveItemFromMyCollection(
            final int index,
            final OnContentRemoveFromMyCollectionListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        // This check comes after getContent, so an invalid index throws before a wrong list type
        // does.
        final int listType = getContentListType();
        // Only album lists (type 2) can remove an item from a collection; any other type throws
        // before a request is sent.
        if (listType != 2) {
            throw new IllegalStateException("invalid listType: " + listType);
        }
        // The list id is used as the album id, so an album list without an id throws.
        final String albumId = getContentListId();
        if (TextUtils.isEmpty(albumId)) {
            throw new IllegalStateException("albumId == empty");
        }
        return this.mPmoWebConnect.requestRemoveItemFromMyCollection(albumId, content.mId,
                new PmoWebConnectContent.RemoveItemFromMyCollectionListener() {
            @Override
            public void onItemRemovedFromMyCollection(final WebRequestManager.ResponseStatus status) {
                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    // Removes by id, so earlier removals that shifted positions do not remove the
                    // wrong item.
                    ContentListResolver.this.removeContent(content.mId);
                } else {
                    PmoLog.e(TAG, ("STATUS:" + status + " album:" + albumId + " item:" + content.mId));
                }
                if (listener != null) {
                    // The listener gets the album id, item id and original index whether or not
                    // the removal succeeded.
                    listener.onContentRemovedFromMyCollection(albumId, content.mId, index, status);
                }
            }
        });
    }

    /**
     * Callback listener of remove from my collection
     */
    public interface OnContentRemoveFromMyCollectionListener {
        void onContentRemovedFromMyCollection(final String albumId,
                final String itemId,
                final int index,
                final WebRequestManager.ResponseStatus status);
    }

    /**
     * Request remove item from shared space
     *
     * @param index
     * @param listener
     * @throws IllegalStateException if index is illegal
     */
    public WebRequestFuture<RemoveSsCollectionItemsResult> requestRemoveItemFromSsCollection(
            final int index,
            final OnContentRemoveFromSsCollectionListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        final int listType = getContentListType();
        // Only shared collection lists (type 4) are accepted; the list id then serves as the
        // collection id.
        if (listType != 4) {
            throw new IllegalStateException("invalid listType: " + listType);
        }
        final String collectionId = getContentListId();
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalStateException("collectionId == empty");
        }

        return this.mPmoWebConnect.requestRemoveItemFromSsCollection(collectionId, content.mId,
                new PmoWebConnectContent.RemoveItemFromSsCollectionListener() {
            @Override
            public void onItemRemovedFromSsCollection(final WebRequestManager.ResponseStatus status) {
                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    // Removes by id, as in the album case, so shifted positions do not matter.
                    ContentListResolver.this.removeContent(content.mId);
                } else {
                    PmoLog.e(TAG, ("STATUS:" + status + " album:" +
                            collectionId + " item:" + content.mId));
                }
                if (listener != null) {
                    // Called on both success and failure with the collection id, item id and
                    // original index.
                    listener.onContentRemovedFromSsCollection(collectionId, content.mId, index, status);
                }
            }
        });
    }

    /**
     * Callback listener of remove from ss collection
     */
    public interface OnContentRemoveFromSsCollectionListener {
        void onContentRemovedFromSsCollection(final String collectionId, final String itemId,
                final int index, final WebRequestManager.ResponseStatus status);
    }

    /**
     * Request update item information
     *
     * @param index content index
     * @param title item title
     * @param description item description
     * @param listener callback listener of result
     * @throws IllegalStateException if index is illegal
     */
    public WebRequestFuture<UpdateItemResult> requestUpdateItemInformation(final int index,
            final String title, final String description,
            final OnContentInformationListener listener) throws IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        // The title and description are captured for the callback, so the same values are applied
        // locally on success.
        return this.mPmoWebConnect.requestUpdateItemInformation(content.mId, title, description, 
                new PmoWebConnectContent.UpdateItemInformationListener() {
            @Override
            public void onItemInformationUpdated(final WebRequestManager.ResponseStatus status) {

                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    // On success the content captured at request time is updated in place with
                    // the title and description that were sent.
                    content.mTitle = title;
                    content.mDescription = description;
                } else {
                    PmoLog.e(TAG, ("STATUS:" + status + " item:" + content.mId));
                }
                if (listener != null) {
                    // The listener gets the title and description that were sent, even when the
                    // update failed and the content was left unchanged.
                    listener.onContentInformationUpdated(index, title, description, status);
                }
            }
        });
    }

    /**
     * Callback listener of information update
     */
    public interface OnContentInformationListener {
        void onContentInformationUpdated(final int index,
                final String title,
                final String description,
                final WebRequestManager.ResponseStatus status);
    }

    /**
     * Request update item orientation
     *
     * @param index content index
     * @param addOrientation orientation to add to the current one
     * @param listener callback listener of result
     * @throws IllegalStateException if index is illegal
     */
    public WebRequestFuture<UpdateItemResult> requestUpdateItemOrientation(final int index,
            final int addOrientation, final OnContentOrientationListener listener)
                    throws IllegalArgumentException, IllegalStateException {
        PmoLog.d(TAG, "index: " + index);
        final ContentDto content = getContent(index);
        // An invalid stored orientation is treated as 1 before addOrientation is applied; the
        // thumbnail orientation is handled the same way below.
        final int orgOrientation = OrientationUtil.isValidOrientation(content.mOrientation)
                ? content.mOrientation : 1;
        final int newOrientation = OrientationUtil.addOrientation(orgOrientation, addOrientation);
        final int orgThumbOrientation = OrientationUtil.isValidOrientation(content.mThumbnailOrientation)
                ? content.mThumbnailOrientation.intValue() : 1;
        // Both new values are computed now from the values before the request, not when the reply
        // arrives.
        final int newThumbOrientation = OrientationUtil.addOrientation(orgThumbOrientation, addOrientation);
        
        // Only the new main orientation is sent to the server; the thumbnail orientation is only
        // set on the local content.
        return this.mPmoWebConnect.requestUpdateItemOrientation(content.mId, newOrientation,
                new PmoWebConnectContent.UpdateItemInformationListener() {
            @Override
            public void onItemInformationUpdated(final WebRequestManager.ResponseStatus status) {
                if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                    PmoLog.d("DEBUG", "pre id: " + content.mId
                            + " orientation: " + content.mOrientation
                            + " thmOrientation: " + content.mThumbnailOrientation);
                    // The new values are computed before the request and applied to the content
                    // captured at request time, even if the list has shifted meanwhile.
                    content.mOrientation = newOrientation;
                    content.mThumbnailOrientation = newThumbOrientation;
                    PmoLog.d("DEBUG", "pos id: " + content.mId
                            + " orientation: " + content.mOrientation
                            + " thmOrientation: " + content.mThumbnailOrientation);
                } else {
                    PmoLog.e(TAG, ("STATUS:" + status + " item:" + content.mId));
                }
                if (listener != null) {
                    // The listener gets the computed orientations even on failure, when they were
                    // not applied.
                    listener.onContentOrientationUpdated(index,
                            newOrientation, newThumbOrientation, status);
                }
            }
        });
    }

    /**
     * Callback listener of orientation update
     */
    public interface OnContentOrientationListener {
        void onContentOrientationUpdated(final int index,
                final int orientation, final int thumbOrientation,
                final WebRequestManager.ResponseStatus status);
    }

    /**
     * Delegates to the web connection's in-memory cache; requires setPmoWebConnect to have been
     * called.
     */
    public void evictHalfEntriesFromMemoryCache() {
        this.mPmoWebConnect.evictHalfFromMemCache();
    }
}

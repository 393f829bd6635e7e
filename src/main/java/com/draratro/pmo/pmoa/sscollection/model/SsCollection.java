/*
 * Holds one shared collection's metadata (ids, title, dates, counts, cover item) together with its
 * item list, participant list and guest id table, which are loaded on demand. Metadata comes from
 * a server SsCollectionItem, a cached SsCollectionCache or another SsCollection, and every setter
 * rejects missing required values with IllegalArgumentException. The listener-taking getters
 * return the in-memory value, or null while nothing is loaded, and start a restore through
 * SsCacheController that falls back to a PmoSsConnect request; the callbacks store the result and
 * then notify the listener. A cached list is used only if its saved modified date is not older
 * than mModifiedDate, so the collection's metadata must be set before any list is loaded. Removals
 * go to the server first, then the local list, its count and the cache are updated.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.content.ContentComparatorRecordedDate;
import com.draratro.pmo.pmoa.content.ContentComparatorRecordedDateDesc;
import com.draratro.pmo.pmoa.content.ContentComparatorScore;
import com.draratro.pmo.pmoa.content.ContentComparatorScoreDesc;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.cache.SsCacheController;
import com.draratro.pmo.pmoa.sscollection.cache.SsCollectionCache;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SsCollection {

    private static final String TAG = "SsCollection";

    private String mCollectionId;

    private String mOwnerId;

    private String mTitle;

    private String mDescription;

    private Date mCreatedDate;

    private Date mJoinedDate;

    private Date mModifiedDate;

    private String mCoverItemId;

    /**
     * Kept only while its mId equals mCoverItemId; setCoverItemId drops it when the id changes, so
     * a cover item from an older id is never returned.
     */
    private ContentDto mCoverItem;

    /**
     * Total from the server (images plus videos), which can differ from mItemList's size;
     * getItemList(PmoSsConnect, int, ItemListListener) compares the two to decide whether to fetch
     * again.
     */
    private Integer mItemCount;

    /**
     * Null means not loaded yet; refreshItemList sets it back to null so that readers see "not
     * loaded" while a new request is pending.
     */
    private ArrayList<ContentDto> mItemList;

    private Integer mParticipantCount;

    /**
     * Null means not loaded; set through setParticipantList, which also resets mParticipantCount
     * to the list's size.
     */
    private ArrayList<SsParticipant> mParticipantList;

    /**
     * Built from member-to-guest relations and stamped with the modified date in effect when it
     * was requested; that stamp decides whether a cached or existing table is stale.
     */
    private SsGuestIdTable mGuestIdTable;

    /**
     * Stays 0 until a type is set; the setters accept only 1 or 2, and isHostCollection treats 1
     * as host.
     */
    private int mCollectionType = 0;

    /**
     * Leaves every field null and the type 0, so callers must fill at least id, owner and dates
     * before using the list methods, which read mCollectionId and mModifiedDate.
     */
    public SsCollection() {
    }

    /**
     * Fails with IllegalArgumentException if the item is null, a required id or date is missing,
     * or the type is not 1 or 2.
     */
    public SsCollection(SsCollectionItem colleciton, int collectionType) throws IllegalArgumentException {
        setCollection(colleciton);
        setCollectionType(collectionType);
    }

    /**
     * HOST maps to type 1; NONE, GUEST and MEMBER all map to type 2.
     */
    public SsCollection(SsCollectionItem colleciton, SsCollectionItem.SsShareStatus shareStatus) throws IllegalArgumentException {
        setCollection(colleciton);
        setCollectionType(shareStatus);
    }

    /**
     * Rebuilds a collection from a cache snapshot, including its type; the lists and guest table
     * are not copied here and load later through their own restore paths.
     */
    public SsCollection(SsCollectionCache collection) throws IllegalArgumentException {

        if (collection == null) {
            throw new IllegalArgumentException("colleciton == null");
        }

        setCollectionId(collection.mCollectionId);
        setOwnerId(collection.mOwnerId);
        setTitle(collection.mTitle);
        setDescription(collection.mDescription);
        setCreatedDate(collection.mCreatedDate);
        setJoinedDate(collection.mJoinedDate);
        setModifiedDate(collection.mModifiedDate);
        setItemCount(collection.mItemCount);
        setCoverItemId(collection.mCoverItemId);
        setParticipantCount(collection.mParticipantCount);
        setCollectionType(collection.mCollectionType);

        // The cached cover item is adopted only when a cover id exists and the item's mId matches
        // it; this runs after setCoverItemId so that setter cannot drop the item again.
        if (!TextUtils.isEmpty(collection.mCoverItemId)) {
            setCoverItemId(collection.mCoverItemId);
            if ((collection.mCoverItem != null) && collection.mCoverItemId.equals(collection.mCoverItem.mId)) {
                setCoverItem(collection.mCoverItem);
            }
        }
    }

    /**
     * Copies only scalar metadata and the type; the other collection's lists, guest table and
     * cover item are not taken, and the current cover item survives only if its id still matches
     * the copied cover id.
     */
    public void setCollection(SsCollection collection) throws IllegalArgumentException {

        if (collection == null) {
            throw new IllegalArgumentException("colleciton == null");
        }

        setCollectionId(collection.mCollectionId);
        setOwnerId(collection.mOwnerId);
        setTitle(collection.mTitle);
        setDescription(collection.mDescription);
        setCreatedDate(collection.mCreatedDate);
        setJoinedDate(collection.mJoinedDate);
        setModifiedDate(collection.mModifiedDate);
        setItemCount(collection.mItemCount);
        setCoverItemId(collection.mCoverItemId);
        setParticipantCount(collection.mParticipantCount);
        setCollectionType(collection.mCollectionType);
    }

    /**
     * Applies server metadata but leaves the collection type unchanged, so a refetch of collection
     * info does not alter host status.
     */
    public void setCollection(SsCollectionItem collection) throws IllegalArgumentException {

        if (collection == null) {
            throw new IllegalArgumentException("colleciton == null");
        }

        setCollectionId(collection.mSsCollectionId);
        setOwnerId(collection.mOwnerId);
        setTitle(collection.mTitle);
        setDescription(collection.mDescription);
        setCreatedDate(collection.mCreatedDate);
        // When the server sends no joined date the created date is used instead, because
        // setJoinedDate rejects null.
        setJoinedDate((collection.mJoinedDate != null) ? collection.mJoinedDate : collection.mCreatedDate);
        setModifiedDate(collection.mModifiedDate);
        // Stores the sum of both counts, e.g. 12 images and 3 videos give an item count of 15.
        setItemCount(collection.mTotalImages, collection.mTotalVideos);
        setCoverItemId(collection.mCoverItemId);
        setParticipantCount(collection.mTotalParticipants);
    }

    /**
     * Any other value, including 0 and 3, throws and leaves the current type unchanged.
     */
    public void setCollectionType(int collectionType) throws IllegalArgumentException {
        switch (collectionType) {
            case 1:
            case 2:
                mCollectionType = collectionType;
                return;
            default:
                throw new IllegalArgumentException("invalid collection type: " + collectionType);
        }
    }

    /**
     * Switching on a null share status throws NullPointerException before any case is checked.
     */
    public void setCollectionType(SsCollectionItem.SsShareStatus shareStatus) throws IllegalArgumentException {
        switch (shareStatus) {
            case NONE:
                mCollectionType = 2;
                break;
            case HOST:
                mCollectionType = 1;
                break;
            case GUEST:
                mCollectionType = 2;
                break;
            case MEMBER:
                mCollectionType = 2;
                break;
            default:
                throw new IllegalArgumentException("invalid share status: " + shareStatus);
        }
    }

    public int getCollectionType() {
        return mCollectionType;
    }

    public boolean isHostCollection() {
        return (mCollectionType == 1);
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either throws.
     */
    public void setCollectionId(String collecitonId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(collecitonId)) {
            throw new IllegalArgumentException("collecitonId == empty");
        }
        mCollectionId = collecitonId;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public void setOwnerId(String ownerId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(ownerId)) {
            throw new IllegalArgumentException("ownerId == empty");
        }
        mOwnerId = ownerId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Created, joined and modified dates are all required non-null; mModifiedDate is later read by
     * every cache staleness check and by requestGuestIdList.
     */
    public void setCreatedDate(Date createdDate) throws IllegalArgumentException {
        if (createdDate == null) {
            throw new IllegalArgumentException("createdDate == null");
        }
        mCreatedDate = createdDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setJoinedDate(Date joinedDate) throws IllegalArgumentException {
        if (joinedDate == null) {
            throw new IllegalArgumentException("joinedDate == null");
        }
        mJoinedDate = joinedDate;
    }

    public Date getJoinedDate() {
        return mJoinedDate;
    }

    public void setModifiedDate(Date modifiedDate) throws IllegalArgumentException {
        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }
        mModifiedDate = modifiedDate;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    /**
     * A null id keeps the current cover item; a non-null id that differs from the item's mId
     * clears it, so getCoverItem returns null until it is fetched again.
     */
    public void setCoverItemId(String itemId) throws IllegalArgumentException {
        mCoverItemId = itemId;
        if ((mCoverItemId != null) && (mCoverItem != null) && (!mCoverItemId.equals(mCoverItem.mId))) {
            mCoverItem = null;
        }
    }

    public String getCoverItemId() {
        return mCoverItemId;
    }

    public interface RefreshCoverItemListener extends PmoSsConnect.SsListener {
        void onCoverItemRefreshed(WebRequestManager.ResponseStatus status);
    }

    /**
     * Checks the connection and listener first, so that invalid arguments fail in the caller's
     * thread rather than in a callback.
     */
    public void refreshCoverItem(final PmoSsConnect pmoSsConnect, final RefreshCoverItemListener listener) throws IllegalArgumentException {
        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        requestToRefreshCoverItem(pmoSsConnect, listener);
    }

    /**
     * Runs in two steps: the server is asked to refresh the cover, then collection info is fetched
     * again so that setCollection picks up the new mCoverItemId and clears a stale mCoverItem. On
     * success the listener is notified from notifyCollectionInfoFetched; on a failed first step it
     * is notified directly below.
     */
    private void requestToRefreshCoverItem(final PmoSsConnect pmoSsConnect, final RefreshCoverItemListener listener) throws IllegalStateException {

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        pmoSsConnect.requestToRefreshSsCoverItem(getCollectionId(), new PmoSsConnect.SsRefreshCoverItemListener() {
            @Override
            public void onSsCoverItemRefreshed(WebRequestManager.ResponseStatus status, String collectionId) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    pmoSsConnect.requestSsCollectionInfo(collectionId, new PmoSsConnect.SsCollecitonInfoListener() {
                        @Override
                        public void onSsCollectionInfoFetched(WebRequestManager.ResponseStatus status, String collectionId, SsCollectionItem collectionItem) {
                            notifyCollectionInfoFetched(status, collectionId, collectionItem, listener);
                        }
                    });
                } catch (Exception e) {
                    PmoLog.e(TAG);
                }
                // A failed refresh never reaches the info request's callback, so this is the only
                // place the listener learns of it.
                if ((status != WebRequestManager.ResponseStatus.SUCCEEDED) && (listener != null)) {
                    listener.onCoverItemRefreshed(status);
                }
            }
        });
    }

    /**
     * Applies the fetched info if status, id and item all pass their checks. If anything throws, a
     * SUCCEEDED status is turned into UNKNOWN so the listener never reports success for data that
     * was not applied; failing statuses pass through unchanged.
     */
    private void notifyCollectionInfoFetched(WebRequestManager.ResponseStatus status, String collectionId, SsCollectionItem collectionItem, RefreshCoverItemListener listener) {
        try {
            PmoSsVerifier.verifyResponseStatus(status);
            PmoSsVerifier.verifyCollectionId(collectionId);
            PmoSsVerifier.verifySsCollecitonItem(collectionItem);
            setCollection(collectionItem);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                // do nothing
            } else {
                status = WebRequestManager.ResponseStatus.UNKNOWN;
            }

        }
        if (listener != null) {
            listener.onCoverItemRefreshed(status);
        }
    }

    /**
     * The item must have an id and mStatus equal to 1, the status the message names as completed;
     * anything else throws and leaves the current cover item unchanged.
     */
    public void setCoverItem(ContentDto item) throws IllegalArgumentException {
        if (item == null) {
            throw new IllegalArgumentException("item == null");
        }
        if (TextUtils.isEmpty(item.mId)) {
            throw new IllegalArgumentException("item.mId == empty");
        }
        if (item.mStatus != 1) {
            throw new IllegalArgumentException("item.mStatus != CONTENT_STATUS_COMPLETED");
        }
        mCoverItem = item;
    }

    public ContentDto getCoverItem() {
        return mCoverItem;
    }

    public interface CoverItemListener extends PmoSsConnect.SsListener {
        void onCoverItemFetched(WebRequestManager.ResponseStatus status);
    }

    /**
     * Returns the in-memory cover item, or null and starts an asynchronous fetch; once
     * onCoverItemFetched reports success, calling getCoverItem() again yields the new item.
     */
    public ContentDto getCoverItem(PmoSsConnect pmoSsConnect, CoverItemListener listener) throws IllegalArgumentException {

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        ContentDto coverItem = getCoverItem();
        if (coverItem == null) {
            requestCoverItem(pmoSsConnect, listener);
        }
        return coverItem;
    }

    /**
     * Uses the current collection and cover ids. The returned LibraryItem is wrapped in a
     * ContentDto; if setCoverItem rejects it, for example because its status is not 1, a SUCCEEDED
     * status becomes UNKNOWN before the listener is called.
     */
    private void requestCoverItem(final PmoSsConnect pmoSsConnect, final CoverItemListener listener) throws IllegalStateException {

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        pmoSsConnect.requestSsCoverItemInfo(getCollectionId(), getCoverItemId(), new PmoSsConnect.SsCoverItemListener() {
            @Override
            public void onSsCoverItemFetched(WebRequestManager.ResponseStatus status, String collectionId, String itemId, LibraryItem newCoverItem) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    setCoverItem(new ContentDto(newCoverItem));
                } catch (Exception e) {
                    PmoLog.e(TAG);
                    if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }
                if (listener != null) {
                    listener.onCoverItemFetched(status);
                }
            }
        });
    }

    public void setItemCount(Integer count) throws IllegalArgumentException {
        if (count == null) {
            throw new IllegalArgumentException("count == null");
        }
        mItemCount = count;
    }

    /**
     * Both parts are required; either one being null throws before the count changes.
     */
    public void setItemCount(Integer imageCount, Integer videoCount) throws IllegalArgumentException {
        if (imageCount == null) {
            throw new IllegalArgumentException("imageCount == null");
        }
        if (videoCount == null) {
            throw new IllegalArgumentException("videoCount == null");
        }
        mItemCount = imageCount + videoCount;
    }

    public Integer getItemCount() {
        return mItemCount;
    }

    /**
     * Collects the ids of loaded items whose mStatus is 3; null items and items without an id are
     * logged and skipped, and an empty set is returned when no list is loaded.
     */
    public HashSet<String> getPendingItemIdList() throws IllegalArgumentException {

        PmoLog.v(TAG);

        HashSet<String> itemIdSet = new HashSet<String>();

        if (mItemList != null) {

            for (ContentDto item : mItemList) {

                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                    continue;
                }
                if (TextUtils.isEmpty(item.mId)) {
                    PmoLog.e(TAG, "item.mId == empty");
                    continue;
                }

                if (item.mStatus == 3) {
                    itemIdSet.add(item.mId);
                }
            }
        }

        return itemIdSet;
    }

    /**
     * Used for a complete list, so the count is reset to the list's size and a later
     * size-versus-count check sees it as complete. A null list throws inside convertItemList
     * before size() is reached.
     */
    public void setAllItemList(List<LibraryItem> itemList) {
        ArrayList<ContentDto> newItemList = convertItemList(itemList);
        setItemList(newItemList);
        mItemCount = Integer.valueOf(itemList.size());
    }

    /**
     * Replaces the list but leaves mItemCount unchanged, so a partial list still differs from the
     * count and triggers another request on the next read.
     */
    public void setItemList(List<LibraryItem> itemList) {
        ArrayList<ContentDto> newItemList = convertItemList(itemList);
        setItemList(newItemList);
    }

    private void setItemList(ArrayList<ContentDto> itemList) {
        if (itemList == null) {
            throw new IllegalArgumentException("itemList == null");
        }
        mItemList = itemList;
    }

    /**
     * Sort order 8 selects ContentComparatorRecordedDateDesc.
     */
    public ArrayList<ContentDto> getItemList() {
        return getItemList(8);
    }

    /**
     * Returns a sorted copy, so mItemList keeps its own order and callers cannot change it through
     * the result. When nothing is loaded it returns null before checking sortOrder, so an unknown
     * order throws only once a list exists.
     */
    public ArrayList<ContentDto> getItemList(int sortOrder) throws IllegalArgumentException {

        ArrayList<ContentDto> itemList;
        if (mItemList == null) {
            itemList = null;
        } else {
            Comparator<ContentDto> comparator;
            switch (sortOrder) {
                case 7:
                    comparator = new ContentComparatorRecordedDate();
                    break;
                case 8:
                    comparator = new ContentComparatorRecordedDateDesc();
                    break;
                case 13:
                    comparator = new ContentComparatorScore();
                    break;
                case 14:
                    comparator = new ContentComparatorScoreDesc();
                    break;
                default:
                    throw new IllegalArgumentException("unknown sortOrder: " + sortOrder);
            }

            itemList = new ArrayList<ContentDto>(mItemList);
            Collections.sort(itemList, comparator);
        }
        return itemList;
    }

    /**
     * onItemListUpdated reports interim partial lists; onItemListFetched reports the final result
     * of a complete fetch or a cache restore.
     */
    public interface ItemListListener extends PmoSsConnect.SsListener {
        void onItemListFetched(WebRequestManager.ResponseStatus status);

        void onItemListUpdated();
    }

    public ArrayList<ContentDto> getItemList(PmoSsConnect pmoSsConnect, ItemListListener listener) throws IllegalArgumentException {
        return getItemList(pmoSsConnect, 8, listener);
    }

    /**
     * Chooses among three paths. With no list loaded it tries the cache and falls back to the
     * network, returning null. If the loaded size differs from the count, e.g. 40 loaded against a
     * count of 50, it returns the 40 and requests the rest. Otherwise it returns the list and
     * reports success through a posted callback.
     */
    public ArrayList<ContentDto> getItemList(final PmoSsConnect pmoSsConnect, final int sortOrder, final ItemListListener listener) throws IllegalArgumentException {

        PmoLog.d(TAG);

        ArrayList<ContentDto> itemList = getItemList(sortOrder);
        if (itemList == null) {

            // Uses mModifiedDate as the staleness reference; restoreItemList throws if that date
            // was never set.
            final boolean isCached = restoreItemList(pmoSsConnect, mCollectionId, mModifiedDate, listener);
            if (!isCached) {
                refreshItemList(pmoSsConnect, listener);
            }
        } else if (itemList.size() != getItemCount().intValue()) {

            requestItemList(pmoSsConnect, sortOrder, listener);
        } else {

            if (listener != null) {
                // new Handler() binds to the current thread's Looper, so the success callback runs
                // after this method has returned, just as it does on the asynchronous paths; the
                // calling thread must have a Looper.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemListFetched(WebRequestManager.ResponseStatus.SUCCEEDED);
                    }
                });
            }
        }
        return itemList;
    }

    /**
     * Returns true when a restore is already running or a cached list exists, and false when the
     * caller must fetch from the network. If a restore is already running, it returns true without
     * registering this listener. Otherwise the callback either applies the list and reports
     * success, or falls back to refreshItemList.
     */
    private boolean restoreItemList(final PmoSsConnect pmoSsConnect, final String collectionId, final Date modifiedDate, final ItemListListener listener) {

        PmoLog.d(TAG);

        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }

        boolean isCached;
        final SsCacheController cacheController = SsCacheController.getInstance();

        if (cacheController.isItemListRestoring(collectionId)) {

            isCached = true;
        } else {

            isCached = cacheController.isItemListCached(collectionId);
            if (isCached) {

                SsCacheController.RestoreItemListListener restoreCacheListener = new SsCacheController.RestoreItemListListener() {
                    @Override
                    public void onItemListRestored(String collectionId, Date listModifiedDate, ArrayList<ContentDto> itemList) {
                        boolean isSuccessful = false;

                        if ((listModifiedDate != null) && (itemList != null)) {
                            try {
                                // check if collection info is updated
                                isSuccessful = (listModifiedDate.getTime() >= modifiedDate.getTime());
                                if (isSuccessful) {
                                    setItemList(itemList);
                                }
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }

                        try {
                            if (isSuccessful) {

                                if (listener != null) {
                                    listener.onItemListFetched(WebRequestManager.ResponseStatus.SUCCEEDED);
                                }
                            } else {
                                // A stale, missing or unusable cached list leads to a network
                                // refresh with the same listener, so the caller is still notified
                                // through onItemListFetched.
                                refreshItemList(pmoSsConnect, listener);
                            }
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                };
                cacheController.startToRestoreItemList(collectionId, restoreCacheListener);
            }
        }

        return isCached;
    }

    /**
     * Sort order 8 selects ContentComparatorRecordedDateDesc.
     */
    public void refreshItemList(PmoSsConnect pmoSsConnect, ItemListListener listener) throws IllegalStateException {
        refreshItemList(pmoSsConnect, 8, listener);
    }

    /**
     * Clears the list first, so getItemList returns null until the new request completes.
     */
    public void refreshItemList(PmoSsConnect pmoSsConnect, int sortOrder, ItemListListener listener) throws IllegalStateException {

        PmoLog.d(TAG);

        mItemList = null;
        requestItemList(pmoSsConnect, sortOrder, listener);
    }

    /**
     * The server can deliver interim partial lists through onSsItemListUpdated and then the final
     * list through onSsItemListFetched; only the final list sets the count and is written to the
     * cache.
     */
    private void requestItemList(final PmoSsConnect pmoSsConnect, final int sortOrder, final ItemListListener listener) throws IllegalStateException {

        PmoLog.d(TAG);
        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        pmoSsConnect.requestSsItemList(getCollectionId(), sortOrder, new PmoSsConnect.SsItemListListener() {

            @Override
            public void onSsItemListUpdated(WebRequestManager.ResponseStatus status, String collectionId, List<LibraryItem> itemList) {

                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    // Interim lists replace mItemList without touching mItemCount;
                    // onItemListUpdated is sent even when this step fails.
                    setItemList(itemList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }

                if (listener != null) {
                    listener.onItemListUpdated();
                }
            }

            @Override
            public void onSsItemListFetched(WebRequestManager.ResponseStatus status, String collectionId, List<LibraryItem> itemList) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    setAllItemList(itemList);
                    SsCacheController cacheController = SsCacheController.getInstance();
                    // The saved list is stamped with the current mModifiedDate, the value
                    // restoreItemList compares against later.
                    cacheController.startToSaveItemList(mCollectionId, mModifiedDate, mItemList, null);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    // A SUCCEEDED status becomes UNKNOWN when storing or saving fails, so success
                    // is reported only for data that was actually applied.
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                    } else {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }

                if (listener != null) {
                    listener.onItemListFetched(status);
                }
            }
        });
    }

    /**
     * Converts every entry into a new ContentDto; a single null entry throws and aborts the whole
     * conversion, so the caller's existing list stays unchanged.
     */
    private static ArrayList<ContentDto> convertItemList(List<LibraryItem> itemList) throws IllegalArgumentException {

        PmoLog.v(TAG);
        if (itemList == null) {
            throw new IllegalArgumentException("itemList == null");
        }

        ArrayList<ContentDto> newItemList = new ArrayList<ContentDto>(itemList.size());
        for (LibraryItem item : itemList) {
            if (item == null) {
                throw new IllegalArgumentException("item == null");
            }
            ContentDto content = new ContentDto(item);
            newItemList.add(content);
        }

        return newItemList;
    }

    public interface RemoveItemListener extends PmoSsConnect.SsListener {
        void onItemRemoved(WebRequestManager.ResponseStatus status);
    }

    /**
     * Collects ids from the given items, skipping null items and items without an id, e.g. three
     * items with one null send two ids. Throws ItemNotFoundException when no usable id remains,
     * and IllegalStateException for a null or empty input list.
     */
    public void removeItems(ArrayList<ContentDto> itemList, PmoSsConnect pmoSsConnect, RemoveItemListener listener) throws IllegalStateException, ItemNotFoundException {

        if ((itemList == null) || (itemList.isEmpty())) {
            throw new IllegalStateException("itemList == empty");
        }

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        ArrayList<String> itemIdList = new ArrayList<String>(itemList.size());

        for (ContentDto item : itemList) {

            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }
            if (TextUtils.isEmpty(item.mId)) {
                PmoLog.e(TAG, "item.mId == empty");
                continue;
            }

            itemIdList.add(item.mId);
        }

        if (itemIdList.isEmpty()) {
            throw new ItemNotFoundException();
        }

        removeItemsById(itemIdList, pmoSsConnect, listener);
    }

    /**
     * Asks the server to remove the ids, then removes locally only the ids the server reports as
     * succeeded. If the local removal throws, for example because no list is loaded, a SUCCEEDED
     * status is reported as UNKNOWN.
     */
    public void removeItemsById(ArrayList<String> itemIdList, PmoSsConnect pmoSsConnect, final RemoveItemListener listener) throws IllegalStateException, ItemNotFoundException {

        if ((itemIdList == null) || (itemIdList.isEmpty())) {
            throw new IllegalStateException("itemIdList == empty");
        }

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        PmoSsConnect.SsRemoveItemListener pmoSsListener = new PmoSsConnect.SsRemoveItemListener() {
            @Override
            public void onSsItemsRemoved(WebRequestManager.ResponseStatus status, String collectionId, List<String> succeededIdList) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    removeItems(succeededIdList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                    } else {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }
                if (listener != null) {
                    listener.onItemRemoved(status);
                }
            }
        };
        pmoSsConnect.requestToRemoveItemsFromSsCollection(getCollectionId(), itemIdList, pmoSsListener);
    }

    /**
     * For each id, removes only the first loaded item with that id; empty ids and null items are
     * skipped. The count is then reset to the remaining size and the list is saved to the cache,
     * both only when the loaded list and the id list are non-empty.
     */
    public void removeItems(List<String> itemIdList) throws IllegalStateException {

        if ((mItemList == null) || (mItemList.isEmpty())) {
            throw new IllegalStateException("mItemList == empty");
        }

        if ((itemIdList == null) || (itemIdList.isEmpty())) {
            throw new IllegalStateException("itemIdList == empty");
        }

        for (String itemId : itemIdList) {

            if (TextUtils.isEmpty(itemId)) {
                PmoLog.e(TAG, "itemId == empty");
                continue;
            }

            for (Iterator<ContentDto> iterator = mItemList.iterator(); iterator.hasNext(); ) {

                ContentDto anItem = iterator.next();
                if (anItem == null) {
                    PmoLog.e(TAG, "anItem == null");
                    continue;
                }

                if (itemId.equals(anItem.mId)) {
                    iterator.remove();
                    break;
                }
            }
        }

        mItemCount = Integer.valueOf(mItemList.size());
        SsCacheController cacheController = SsCacheController.getInstance();
        cacheController.startToSaveItemList(mCollectionId, mModifiedDate, mItemList, null);
    }

    public void setParticipantCount(Integer count) throws IllegalArgumentException {
        if (count == null) {
            throw new IllegalArgumentException("count == null");
        }
        mParticipantCount = count;
    }

    public Integer getParticipantCount() {
        return mParticipantCount;
    }

    /**
     * Stores the list and resets the count to its size. If there is no guest table, or the table
     * reports that it needs updating for mModifiedDate, guest ids are requested with no listener;
     * a failure in that request throws out of this method after the list is stored.
     */
    public void setParticipantList(final PmoSsConnect pmoSsConnect, ArrayList<SsParticipant> participantList) {

        if (participantList == null) {
            throw new IllegalArgumentException("participantList == null");
        }
        mParticipantList = participantList;
        mParticipantCount = participantList.size();
        if ((mGuestIdTable == null) || (mGuestIdTable.needToBeUpdated(mModifiedDate))) {
            requestGuestIdList(pmoSsConnect, null);
        }
    }

    /**
     * Sort order 12 selects SsParticipantComparatorJoinedDateDesc.
     */
    public ArrayList<SsParticipant> getParticipantList() {
        return getParticipantList(12);
    }

    /**
     * Returns a sorted copy or null. When null, it restores from the cache, also restoring the
     * guest table if none is loaded, or otherwise fetches from the network; the staleness check
     * uses mModifiedDate. When a list is already loaded, no callback is sent.
     */
    public ArrayList<SsParticipant> getParticipantList(final PmoSsConnect pmoSsConnect, final Date modifiedDate, final ParticipantListListener listener) throws IllegalStateException {

        ArrayList<SsParticipant> participantList = getParticipantList();
        if (participantList == null) {
            final boolean isCached = restoreParticipantList(pmoSsConnect, mCollectionId, mModifiedDate, listener);
            if (isCached) {
                if (mGuestIdTable == null) {
                    restoreGuestIdTable(pmoSsConnect, mCollectionId, null);
                }
            } else {
                refreshParticipantList(pmoSsConnect, listener);
            }
        }
        return participantList;
    }

    /**
     * Works like restoreItemList for participants. Here setParticipantList runs before
     * isSuccessful is set, so an exception while storing, such as from the guest id request it can
     * start, is treated as stale and leads to a network refresh.
     */
    private boolean restoreParticipantList(final PmoSsConnect pmoSsConnect, final String collectionId, final Date modifiedDate, final ParticipantListListener listener) throws IllegalArgumentException {

        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }

        boolean isCached;
        final SsCacheController cacheController = SsCacheController.getInstance();

        if (cacheController.isParticipantListRestoring(collectionId)) {
            isCached = true;
        } else {
            isCached = cacheController.isParticipantListCached(collectionId);
            if (isCached) {
                SsCacheController.RestoreParticipantListListener restoreCacheListener = new SsCacheController.RestoreParticipantListListener() {
                    @Override
                    public void onParticipantListRestored(String collectionId, Date listModifiedDate, ArrayList<SsParticipant> participantList) {
                        boolean isSuccessful = false;
                        if ((listModifiedDate != null) && (participantList != null)) {
                            try {
                                // check if collection info is updated
                                if (listModifiedDate.getTime() >= modifiedDate.getTime()) {
                                    setParticipantList(pmoSsConnect, participantList);
                                    isSuccessful = true;
                                }
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }
                        try {
                            if (isSuccessful) {
                                if (listener != null) {
                                    listener.onParticipantListFetched(WebRequestManager.ResponseStatus.SUCCEEDED);
                                }
                            } else {
                                refreshParticipantList(pmoSsConnect, listener);
                            }
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                };
                cacheController.startToRestoreParticipantList(collectionId, restoreCacheListener);
            }
        }
        return isCached;
    }

    public interface ParticipantListListener extends PmoSsConnect.SsListener {
        void onParticipantListFetched(WebRequestManager.ResponseStatus status);
    }

    /**
     * Clears the list first so readers see null until the request completes.
     */
    public void refreshParticipantList(PmoSsConnect pmoSsConnect, ParticipantListListener listener) throws IllegalStateException {
        mParticipantList = null;
        requestParticipantList(pmoSsConnect, listener);
    }

    /**
     * Stores the result through the SsParticipantItem overload, which converts the items, starts a
     * guest id refresh when needed and saves the list to the cache. A SUCCEEDED status becomes
     * UNKNOWN if storing fails.
     */
    public void requestParticipantList(final PmoSsConnect pmoSsConnect, final ParticipantListListener listener) throws IllegalStateException {

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        pmoSsConnect.requestSsParticipantList(getCollectionId(), new PmoSsConnect.SsParticipantListListener() {
            @Override
            public void onSsParticipantListFetched(WebRequestManager.ResponseStatus status, String collectionId, List<SsParticipantItem> newParticipantList) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    setParticipantList(pmoSsConnect, newParticipantList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        // NOP
                    } else {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }
                if (listener != null) {
                    listener.onParticipantListFetched(status);
                }
            }
        });
    }

    /**
     * Same pattern as getItemList(int): returns a sorted copy, or null without checking sortOrder
     * when nothing is loaded.
     */
    public ArrayList<SsParticipant> getParticipantList(int sortOrder) throws IllegalArgumentException {

        ArrayList<SsParticipant> participantList;
        if (mParticipantList == null) {
            participantList = null;
        } else {
            Comparator<SsParticipant> comparator;
            switch (sortOrder) {
                case 5:
                    comparator = new SsParticipantComparatorModifiedDate();
                    break;
                case 6:
                    comparator = new SsParticipantComparatorModifiedDateDesc();
                    break;
                case 11:
                    comparator = new SsParticipantComparatorJoinedDate();
                    break;
                case 12:
                    comparator = new SsParticipantComparatorJoinedDateDesc();
                    break;
                default:
                    throw new IllegalArgumentException("unknown sortOrder: " + sortOrder);
            }
            participantList = new ArrayList<SsParticipant>(mParticipantList);
            Collections.sort(participantList, comparator);
        }
        return participantList;
    }

    /**
     * Converts server items, rewriting the "_" last name of guests to an empty string in the
     * caller's items themselves. A null entry throws before anything is stored. The list is stored
     * first, so the cache save below writes the new list and count.
     */
    public void setParticipantList(final PmoSsConnect pmoSsConnect, List<SsParticipantItem> participantList) throws IllegalArgumentException {

        PmoLog.v(TAG);

        if (participantList == null) {
            throw new IllegalArgumentException("participantList == null");
        }

        ArrayList<SsParticipant> newParticipantList = new ArrayList<SsParticipant>(participantList.size());
        for (SsParticipantItem participant : participantList) {
            if (participant == null) {
                throw new IllegalArgumentException("participant == null");
            }
            // guests without a name carry "_" as last name
            if ((SsParticipantItem.ParticipantType.GUEST == participant.mParticipantType) && "_".equals(participant.mLastName)) {
                participant.mLastName = "";
            }
            newParticipantList.add(new SsParticipant(participant));
        }

        setParticipantList(pmoSsConnect, newParticipantList);

        SsCacheController cacheController = SsCacheController.getInstance();
        cacheController.startToSaveParticipantList(mCollectionId, mModifiedDate, mParticipantList, null);
    }

    public interface RemoveParticipantListener extends PmoSsConnect.SsListener {
        void onParticipantRemoved(WebRequestManager.ResponseStatus status);
    }

    /**
     * Rejects a null participant and type 1 participants (host) before any request. After the
     * server expels the guest, the participant is removed from the local list; a failing local
     * removal turns SUCCEEDED into UNKNOWN.
     */
    public void removeParticipant(final SsParticipant participant, PmoSsConnect pmoSsConnect, final RemoveParticipantListener listener) throws IllegalStateException {

        if (participant == null) {
            throw new IllegalStateException("participant == null");
        }

        if (participant.getParticipantType() == 1) {
            throw new IllegalStateException("participant == HOSTl");
        }

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        pmoSsConnect.requestToExpelSsGuest(getCollectionId(), participant.getUserId(), new PmoSsConnect.SsExpelGuestListener() {
            @Override
            public void onSsGuestExpelled(WebRequestManager.ResponseStatus status, String collectionId) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    removeParticipant(participant);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        // NOP
                    } else {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }
                if (listener != null) {
                    listener.onParticipantRemoved(status);
                }
            }
        });
    }

    /**
     * Removes the first loaded participant whose user id matches, then resets the count to the
     * list size and saves the list to the cache. Throws if no list is loaded, if the participant
     * is null or type 1, or if its user id is empty.
     */
    public void removeParticipant(SsParticipant participant) throws IllegalStateException {

        if ((mParticipantList == null) || (mParticipantList.isEmpty())) {
            throw new IllegalStateException("mParticipantList == empty");
        }

        if (participant == null) {
            throw new IllegalStateException("participant == null");
        }

        if (participant.getParticipantType() == 1) {
            throw new IllegalStateException("participant == HOST");
        }

        String userId = participant.getUserId();

        if (TextUtils.isEmpty(userId)) {
            throw new IllegalStateException("userId == empty");
        }

        for (Iterator<SsParticipant> iterator = mParticipantList.iterator(); iterator.hasNext(); ) {

            SsParticipant aParticipant = iterator.next();
            if (aParticipant == null) {
                PmoLog.e(TAG, "aParticipant == null");
                continue;
            }

            if (userId.equals(aParticipant.getUserId())) {
                iterator.remove();
                break;
            }
        }

        mParticipantCount = Integer.valueOf(mParticipantList.size());
        SsCacheController cacheController = SsCacheController.getInstance();
        cacheController.startToSaveParticipantList(mCollectionId, mModifiedDate, mParticipantList, null);
    }

    public void setGuestIdTable(SsGuestIdTable guestIdTable) throws IllegalArgumentException {
        if (guestIdTable == null) {
            throw new IllegalArgumentException("guestIdTable == null");
        }
        mGuestIdTable = guestIdTable;
    }

    /**
     * Returns the map held by the current table, or null when no table is loaded.
     */
    public HashMap<String, ArrayList<String>> getGuestIdTable() {

        HashMap<String, ArrayList<String>> guestIdTable = null;
        if (mGuestIdTable != null) {
            guestIdTable = mGuestIdTable.getGuestIdTable();
        }
        return guestIdTable;
    }

    /**
     * Builds a table stamped with the date its data was checked against, stores it and saves it to
     * the cache; that stamp is what restoreGuestIdTable later compares with mModifiedDate.
     */
    public void setGuestIdTable(Date checkedModifiedDate, List<SsUserRelationItem> memberIdToGuestId) throws IllegalArgumentException {

        PmoLog.v(TAG);

        if (checkedModifiedDate == null) {
            throw new IllegalArgumentException("checkedModifiedDate == null");
        }
        if (memberIdToGuestId == null) {
            throw new IllegalArgumentException("guestIdList == null");
        }

        SsGuestIdTable guestIdTable = new SsGuestIdTable(checkedModifiedDate, memberIdToGuestId);
        setGuestIdTable(guestIdTable);

        SsCacheController cacheController = SsCacheController.getInstance();
        cacheController.startToSaveGuestIdTable(mCollectionId, guestIdTable, null);
    }

    public interface GuestIdListListener extends PmoSsConnect.SsListener {
        void onGuestIdListFetched(WebRequestManager.ResponseStatus status);
    }

    /**
     * Returns true when a restore is running or a cached table exists. The cached table is used
     * only if its checked date is not older than mModifiedDate. Unlike the list restores, a stale
     * table is dropped without a network fallback and the listener hears only of success.
     */
    private boolean restoreGuestIdTable(final PmoSsConnect pmoSsConnect, final String collectionId, final GuestIdListListener listener) throws IllegalArgumentException {

        boolean isCached;
        final SsCacheController cacheController = SsCacheController.getInstance();

        if (cacheController.isGuestIdTableRestoring(collectionId)) {

            isCached = true;
        } else {

            isCached = cacheController.isGuestIdTableCached(collectionId);
            if (isCached) {

                SsCacheController.RestoreGuestIdTableListener restoreCacheListener = new SsCacheController.RestoreGuestIdTableListener() {

                    @Override
                    public void onGuestIdTableRestored(String collectionId, SsGuestIdTable guestIdTable) {
                        boolean isSuccessful = false;
                        if (guestIdTable != null) {

                            try {
                                Date checkedModifiedDate = guestIdTable.getLastCheckedModifiedDate();
                                // check if collection info is updated
                                isSuccessful = (checkedModifiedDate.getTime() >= getModifiedDate().getTime());
                                if (isSuccessful) {
                                    setGuestIdTable(guestIdTable);
                                }
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }
                        try {
                            if (isSuccessful) {
                                if (listener != null) {
                                    listener.onGuestIdListFetched(WebRequestManager.ResponseStatus.SUCCEEDED);
                                }
                            }
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                };

                cacheController.startToRestoreGuestIdTable(collectionId, restoreCacheListener);
            }
        }

        return isCached;
    }

    /**
     * Requires a loaded participant list, since getMemberIdList verifies it, and a set
     * mModifiedDate.
     */
    public void requestGuestIdList(final PmoSsConnect pmoSsConnect, final GuestIdListListener listener) throws IllegalStateException {

        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);

        // A copy of the modified date is taken now, so the table is stamped with the date in
        // effect when the member ids were gathered, even if mModifiedDate changes before the
        // reply.
        final Date checkedModifiedDate = new Date(mModifiedDate.getTime());

        ArrayList<String> memberIdList = getMemberIdList(getParticipantList());

        pmoSsConnect.requestSsGuestIdList(getCollectionId(), memberIdList, new PmoSsConnect.SsGuestIdListListener() {
            @Override
            public void onSsGuestIdListFetched(WebRequestManager.ResponseStatus status, String collectionId, List<SsUserRelationItem> guestIdList) {
                try {
                    PmoSsVerifier.verifyResponseStatus(status);
                    // A SUCCEEDED status becomes UNKNOWN if the table cannot be built or stored.
                    setGuestIdTable(checkedModifiedDate, guestIdList);
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                        // NOP
                    } else {
                        status = WebRequestManager.ResponseStatus.UNKNOWN;
                    }
                }
                if (listener != null) {
                    listener.onGuestIdListFetched(status);
                }
            }
        });
    }

    /**
     * Keeps the user ids of all participants except type 3; null participants and empty user ids
     * are logged and skipped, e.g. one host, one member and two guests give two ids.
     */
    private static ArrayList<String> getMemberIdList(ArrayList<SsParticipant> participantList) throws IllegalStateException {

        PmoSsVerifier.verifySsParticipantList(participantList);

        ArrayList<String> memberIdList = new ArrayList<String>(participantList.size());

        for (SsParticipant participant : participantList) {

            if (participant == null) {
                PmoLog.e(TAG, "participant == null");
                continue;
            }

            // guests are not members
            if (participant.getParticipantType() == 3) {
                continue;
            }

            String userId = participant.getUserId();

            if (TextUtils.isEmpty(userId)) {
                PmoLog.e(TAG, "userId == empty");
                continue;
            }

            memberIdList.add(userId);
        }

        return memberIdList;
    }
}

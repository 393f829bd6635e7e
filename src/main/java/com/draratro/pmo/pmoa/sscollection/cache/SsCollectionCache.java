/*
 * Holds a serializable snapshot of one collection's fields, copied from an SsCollection, so that
 * collection lists can be written to and read back from the disk cache. The constructor copies
 * each field directly and attaches the cover item only when it is consistent with the cover item
 * ID.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;

import java.io.Serializable;
import java.util.Date;

public class SsCollectionCache implements Serializable {

    private static final long serialVersionUID = -5308707360095390226L;

    public int mCollectionType;

    public String mCollectionId;

    public String mOwnerId;

    public String mTitle;

    public String mDescription;

    public Date mJoinedDate;

    public Date mCreatedDate;

    public Date mModifiedDate;

    public Integer mItemCount;

    public Integer mParticipantCount;

    public String mCoverItemId;

    public ContentDto mCoverItem;

    /**
     * Copies the getter values as they are, so the Date and Integer fields refer to the same
     * objects the collection returned.
     */
    public SsCollectionCache(SsCollection colleciton) throws IllegalArgumentException {
        if (colleciton == null) {
            throw new IllegalArgumentException("colleciton == null");
        }

        mCollectionType = colleciton.getCollectionType();
        mCollectionId = colleciton.getCollectionId();
        mOwnerId = colleciton.getOwnerId();
        mTitle = colleciton.getTitle();
        mDescription = colleciton.getDescription();
        mJoinedDate = colleciton.getJoinedDate();
        mCreatedDate = colleciton.getCreatedDate();
        mModifiedDate = colleciton.getModifiedDate();
        mItemCount = colleciton.getItemCount();
        mParticipantCount = colleciton.getParticipantCount();
        mCoverItemId = colleciton.getCoverItemId();

        // The cover item is kept only if a cover ID exists, the item is non-null, its mId equals
        // that ID and its mStatus is 1; with ID "c1" and an item of mId "c2", mCoverItem stays
        // null.
        if (!TextUtils.isEmpty(mCoverItemId)) {
            ContentDto item = colleciton.getCoverItem();

            if ((item != null) && (mCoverItemId.equals(item.mId))
                    && (item.mStatus == 1)) {
                mCoverItem = item;
            }
        }
    }
}

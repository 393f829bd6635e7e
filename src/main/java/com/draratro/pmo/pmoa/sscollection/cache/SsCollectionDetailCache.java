/*
 * Builds a Serializable snapshot of an SsCollection by wrapping the collection, each participant
 * and each content item in their cache classes. The fields are public and are filled only by the
 * constructor.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * コレクションの詳細（コレクションリスト表示に不要な情報を含む）のキャッシュ
 */
public class SsCollectionDetailCache implements Serializable {
    /**
     * Fixed so that serialized caches keep matching this class while its fields stay compatible.
     */
    private static final long serialVersionUID = -2829790121343309331L;

    private static final String TAG = "SsCollectionDetailCache";

    public SsCollectionCache mCollectionCache;

    /**
     * Stays null when the source had no participant list, as opposed to empty when the source list
     * was empty.
     */
    public ArrayList<SsParticipantCache> mParticipantCacheList;

    public ArrayList<SsItemCache> mItemCacheList;

    /**
     * SsCollection から SsCollectionDetailCache に変換する
     *
     * @param ssCollection
     *          変換対象
     */
    public SsCollectionDetailCache(SsCollection ssCollection)
            throws IllegalArgumentException {

        if (null == ssCollection) {
            throw new IllegalArgumentException("colleciton == null");
        }

        // Collection
        mCollectionCache = new SsCollectionCache(ssCollection);

        // Participant
        final ArrayList<SsParticipant> participantList = ssCollection.getParticipantList();
        if (null != participantList) {
            mParticipantCacheList = new ArrayList<SsParticipantCache>(participantList.size());

            // Null entries are logged and skipped, so this list can be shorter than the source
            // list and its initial capacity.
            for (SsParticipant participant : participantList) {
                if (null == participant) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }

                mParticipantCacheList.add(new SsParticipantCache(participant));
            }
        }

        // Item
        final ArrayList<ContentDto> itemList = ssCollection.getItemList();
        // Items get the same null handling as participants: a null item list leaves mItemCacheList
        // null, and null items are skipped.
        if (null != itemList) {
            mItemCacheList = new ArrayList<SsItemCache>(itemList.size());
            for (ContentDto content : itemList) {
                if (null == content) {
                    PmoLog.e(TAG, "content == null");
                    continue;
                }

                mItemCacheList.add(new SsItemCache(content));
            }
        }
    }
}

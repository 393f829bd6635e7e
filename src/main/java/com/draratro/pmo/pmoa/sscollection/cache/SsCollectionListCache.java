/*
 * Wraps a list of collections as SsCollectionCache snapshots so the whole list can be serialized
 * as one object and rebuilt into SsCollection instances after restoring. Null elements are logged
 * and skipped in both directions, so the list can shrink across a round trip.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;

import java.io.Serializable;
import java.util.ArrayList;

public class SsCollectionListCache implements Serializable {

    private static final String TAG = "SsCollectionListCache";

    private static final long serialVersionUID = 2591176847005266619L;

    public ArrayList<SsCollectionCache> mCollectionCacheList;

    /**
     * A list of [a, null, b] yields two cache entries and one error log; an empty list yields an
     * empty, non-null cache list.
     */
    public SsCollectionListCache(ArrayList<SsCollection> collectionList)
            throws IllegalArgumentException {
        if (collectionList == null) {
            throw new IllegalArgumentException("collecitonList == null");
        }

        mCollectionCacheList = new ArrayList<SsCollectionCache>(collectionList.size());
        for (SsCollection collection : collectionList) {
            if (collection == null) {
                PmoLog.e(TAG, "collection == null");
                continue;
            }
            mCollectionCacheList.add(new SsCollectionCache(collection));
        }
    }

    /**
     * Builds fresh SsCollection objects on each call, so callers may change the returned list
     * freely; it returns null only when the public field has been set to null.
     */
    public ArrayList<SsCollection> getCollectionList() {
        ArrayList<SsCollection> collectionList;
        if (mCollectionCacheList == null) {
            collectionList = null;
        } else {
            collectionList = new ArrayList<SsCollection>(mCollectionCacheList.size());
            for (SsCollectionCache cache : mCollectionCacheList) {
                if (cache == null) {
                    PmoLog.e(TAG, "cache == null");
                    continue;
                }
                collectionList.add(new SsCollection(cache));
            }
        }
        return collectionList;
    }
}

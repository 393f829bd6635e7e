/*
 * Serializable holder of the event-detection fields, which EventStatus reads and writes under its
 * own lock; the fields are public and have no synchronization of their own. The no-argument
 * constructor sets the defaults used when no saved file can be restored. The copy constructor
 * produces the snapshots EventStatus restores from and writes to disk.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class EventStatusCache implements Serializable {

    /**
     * Kept fixed so files written earlier still deserialize after compatible class changes.
     */
    private static final long serialVersionUID = 6061882995942795334L;
    private static final int CACHE_VERSION = 1;
    private int mCacheVersion;

    public int mShownNotificationType;
    public long mEventStartedTime;
    public long mLastEventDetectedTime;
    public long mLastCollectionCreatedTime;
    public boolean mIsCreatingEventCollection;
    public boolean mIsEventDetectionPermitted;

    public EventStatusCache() {
        mCacheVersion = CACHE_VERSION;

        mShownNotificationType = EventStatus.NOTIFICATION_UNKNOWN;
        mEventStartedTime = 0L;
        mLastEventDetectedTime = 0L;
        mLastCollectionCreatedTime = 0L;
        mIsCreatingEventCollection = false;
        mIsEventDetectionPermitted = true;
    }

    /**
     * Copies every field including the version and serves both restore and save snapshots, so a
     * field added to the class must also be copied here.
     */
    public EventStatusCache(EventStatusCache cpy) {
        mCacheVersion = cpy.getCacheVersion();

        mShownNotificationType = cpy.mShownNotificationType;
        mEventStartedTime = cpy.mEventStartedTime;
        mLastEventDetectedTime = cpy.mLastEventDetectedTime;
        mLastCollectionCreatedTime = cpy.mLastCollectionCreatedTime;
        mIsCreatingEventCollection = cpy.mIsCreatingEventCollection;
        mIsEventDetectionPermitted = cpy.mIsEventDetectionPermitted;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // A cache stored by an older version may carry a different version; normalize it
        mCacheVersion = CACHE_VERSION;
    }

    public int getCacheVersion() {
        return mCacheVersion;
    }
}

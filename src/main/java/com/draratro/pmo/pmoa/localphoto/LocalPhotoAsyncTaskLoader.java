/*
 * Runs the media-store JPEG query for a capture-time window on a background thread and, depending
 * on bit flags given at construction, enriches each returned LocalPhoto by reading SPF and EXIF
 * data from its file before handing the list back to the loader framework.
 */
package com.draratro.pmo.pmoa.localphoto;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

public class LocalPhotoAsyncTaskLoader extends AsyncTaskLoader<ArrayList<LocalPhoto>> {

    private final static String TAG = LocalPhotoAsyncTaskLoader.class.getSimpleName();

    /**
     * Bit flags combined with OR: SPF is 1 and EXIF is 2, so passing 3 requests both and 0
     * requests neither.
     */
    public static final int FLAG_LOAD_SPF = (0x01
            << 0);

    public static final int FLAG_LOAD_EXIF = (0x01
            << 1);

    private long mStartTimeMillis;

    private long mEndTimeMillis;

    private int mLoadFlags;

    public LocalPhotoAsyncTaskLoader(Context context, long startTimeMillis, long endTimeMillis) {
        this(context, startTimeMillis, endTimeMillis, 0);
    }

    public LocalPhotoAsyncTaskLoader(Context context, long startTimeMillis, long endTimeMillis,
            int loadFlags) {
        super(context);

        PmoLog.v(TAG, "loadFlags == " + loadFlags);

        mStartTimeMillis = startTimeMillis;
        mEndTimeMillis = endTimeMillis;
        mLoadFlags = loadFlags;
    }

    @Override
    public ArrayList<LocalPhoto> loadInBackground() {

        ArrayList<LocalPhoto> localPhotoList = LocalPhotoLoader.listJpegFilesInTerm(getContext(),
                mStartTimeMillis, mEndTimeMillis);

        // With no flags the list comes straight from the query and no image file is opened.
        if (mLoadFlags != 0) {
            for (LocalPhoto localPhoto : localPhotoList) {
                // Each photo is enriched in turn, SPF before EXIF, and each load method logs its
                // own failure, so one bad file does not stop the rest.
                if ((mLoadFlags & FLAG_LOAD_SPF) > 0) {
                    localPhoto.loadSpf();
                }
                if ((mLoadFlags & FLAG_LOAD_EXIF) > 0) {
                    localPhoto.loadExif();
                }
            }
        }

        return localPhotoList;
    }

}

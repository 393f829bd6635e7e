/*
 * Pairs a local photo with the status it had at the previous listing; it is serializable so the
 * last listing can be stored and compared on the next detection.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.Serializable;

public class ListedPhoto implements Serializable {

    private static final long serialVersionUID = 5978292638029096649L;

    private static final String TAG = LocalPhoto.class.getSimpleName();

    /**
     * The loader drops UPLOADED entries, and the grid adapter starts every entry except
     * NOT_SELECTED as selected.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_UPLOADED = 1;
    public static final int STATUS_SELECTED = 2;
    public static final int STATUS_NOT_SELECTED = 3;

    // ローカル写真情報
    public LocalPhoto mLocalPhoto;

    // 前回の検出結果
    public int mStauts;

    public ListedPhoto(final LocalPhoto localPhoto, final int status) {
        PmoLog.v(TAG);

        mLocalPhoto = localPhoto;
        mStauts = status;
    }

}

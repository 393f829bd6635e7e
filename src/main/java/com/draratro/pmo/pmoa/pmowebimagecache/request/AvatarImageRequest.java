/*
 * Holds the parameters of one avatar image fetch: the user, the wanted pixel size, a modification
 * date, whether to crop to a circle, and an opaque userData object carried along for the caller.
 * The two constructors differ only in the isSsUser flag, which the shorter one sets to false.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import android.media.ExifInterface;

import java.util.Date;

public class AvatarImageRequest {

    public String   userId  = null;
    public Date     modifiedDate = null;
    public int      targetPixelSize = 0;
    /**
     * No constructor sets orientation, so it stays ORIENTATION_NORMAL unless a caller assigns the
     * field directly.
     */
    public int      orientation     = ExifInterface.ORIENTATION_NORMAL;
    public boolean  isSsUser        = false;
    public boolean  cropToCircle    = false;
    public Object   userData        = null;

    public AvatarImageRequest (String userId, int targetPixelSize, Date modifiedDate, boolean cropToCircle, Object userData) {
        this(userId, targetPixelSize, modifiedDate, cropToCircle, false, userData);
    }

    public AvatarImageRequest (String userId, int targetPixelSize, Date modifiedDate, boolean cropToCircle, boolean isSsUser, Object userData) {
        this.userId = userId;
        this.targetPixelSize = targetPixelSize;
        // A null modifiedDate is replaced by the current time, so after either constructor this
        // field is never null.
        this.modifiedDate = (modifiedDate != null) ? modifiedDate : new Date();
        this.cropToCircle = cropToCircle;
        this.isSsUser = isSsUser;
        this.userData = userData;
    }
}

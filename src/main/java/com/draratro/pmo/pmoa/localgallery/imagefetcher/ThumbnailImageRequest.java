/*
 * Mutable description of one thumbnail to fetch: source path, target pixel size, content type,
 * sound-photo flag and optional user data. LocalImageFetcher builds its cache and status key from
 * the path, both sizes and the content type. It parses a String userData as a content id, and a
 * non-numeric string makes the fetch fail.
 */
package com.draratro.pmo.pmoa.localgallery.imagefetcher;

import android.provider.MediaStore;

public class ThumbnailImageRequest {

    public String srcFilePath = null;
    public int    contentType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    public int    widthPixelSize = 0;
    public int    heightPixelSize = 0;
    public boolean isSoundPhoto = false;
    public Object userData = null;

    public ThumbnailImageRequest(String srcFilePath, int widthPixelSize, int heightPixelSize,
            int contentType, boolean isSoundPhoto, Object userData) {
        this.srcFilePath = srcFilePath;
        this.widthPixelSize = widthPixelSize;
        this.heightPixelSize = heightPixelSize;
        this.contentType = contentType;
        this.isSoundPhoto = isSoundPhoto;
        this.userData = userData;
    }
}

/*
 * Names a resource upload by id, file path and MIME type string, each stored by the constructor
 * and returned unchanged by its getter. Nothing checks that the MIME string matches the file.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UploadResourceContext extends WebRequestContext {

    private String mId;
    private String mPath;
    private String mMime;

    /* コンストラクタ */
    public UploadResourceContext(Object userData, String id, String path, String mime) {
        super(userData);
        mId = id;
        mPath = path;
        mMime = mime;
    }

    public String getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public String getMime() {
        return mMime;
    }
}

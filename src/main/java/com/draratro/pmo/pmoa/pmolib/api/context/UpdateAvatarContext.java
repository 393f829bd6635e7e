/*
 * Carries a single path string for an avatar update, stored by the constructor and returned by
 * getPath.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UpdateAvatarContext extends WebRequestContext {

    private String mPath;

    /* コンストラクタ */
    public UpdateAvatarContext(Object userData, String path) {
        super(userData);
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}

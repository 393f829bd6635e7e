/*
 * Carries an album id and a boolean flag beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「アルバムを削除する」に関するクラス
public class DeleteAlbumContext extends WebRequestContext {

    private String mId = null;
    /**
     * The true default is always overwritten by the constructor argument.
     */
    private boolean mDeleteFromLibrary = true;

    public DeleteAlbumContext(Object requestResult, String id, boolean deleteFromLibraryFlag) {
        super(requestResult);
        mId = id;
        mDeleteFromLibrary = deleteFromLibraryFlag;
    }

    public String getId() {
        return mId;
    }

    /**
     * Despite its verb-like name, this only returns the stored flag.
     */
    public boolean deleteFromLibraryFlag() {
        return mDeleteFromLibrary;
    }
}

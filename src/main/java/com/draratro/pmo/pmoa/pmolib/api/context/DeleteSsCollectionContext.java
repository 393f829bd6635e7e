/*
 * Carries a collection id beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

/**
 * 「つながりアルバムを削除する」に関するクラス
 */
public class DeleteSsCollectionContext extends WebRequestContext {

    /**
     * This field is public and not final, so it can be reassigned after construction; the getter
     * returns whatever value it holds at that time.
     */
    public String mSsCoolectionId;

    public DeleteSsCollectionContext(Object requestResult, String ssCollectionId) {
        super(requestResult);
        mSsCoolectionId = ssCollectionId;
    }

    public String getSsCollectionId() {
        return mSsCoolectionId;
    }
}

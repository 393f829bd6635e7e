/*
 * Carries a collection title and a description beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

/**
 * 「つながりアルバムを作成する」に関するクラス
 */
public class CreateSsCollectionContext extends WebRequestContext {

    /**
     * Final and assigned once in the constructor, so the title and description cannot change after
     * construction.
     */
    private final String mCollectionTitle;
    private final String mDescription;

    public CreateSsCollectionContext(Object requestResult, String collectionTitle, String description) {
        super(requestResult);
        mCollectionTitle = collectionTitle;
        mDescription = description;
    }

    public String getCollectionTitle() {
        return mCollectionTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}

/*
 * Carries a single collection id beside the requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「つながりアルバムへの招待URLを作成する」に関するクラス
public class InvitationUrlSsCollectionContext extends WebRequestContext {

    /**
     * The field is final and has package access, so classes in the same package can read it
     * without the getter.
     */
    final String mSsCollectionId;

    public InvitationUrlSsCollectionContext(Object requestResult, String ssCollectionId) {
        super(requestResult);
        this.mSsCollectionId = ssCollectionId;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }
}

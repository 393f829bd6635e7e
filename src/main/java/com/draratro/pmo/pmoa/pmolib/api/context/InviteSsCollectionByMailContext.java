/*
 * Carries a collection id and a list of email strings beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.ArrayList;

// 「つながりアルバムへメール招待する」に関するクラス
public class InviteSsCollectionByMailContext extends WebRequestContext {

    private final String mSsCollectionId;
    /**
     * Typed as ArrayList rather than List, so callers must pass that concrete class; the reference
     * is stored without copying.
     */
    private final ArrayList<String> mEmailList;

    public InviteSsCollectionByMailContext(Object requestResult, String ssCollectionId, ArrayList<String> emailList) {
        super(requestResult);
        this.mSsCollectionId = ssCollectionId;
        this.mEmailList = emailList;
    }

    public String getSsCollectionId() {
        return mSsCollectionId;
    }

    public ArrayList<String> getEmailList() {
        return mEmailList;
    }
}

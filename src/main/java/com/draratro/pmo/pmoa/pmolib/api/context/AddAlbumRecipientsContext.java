/*
 * Carries an album id and a list of recipient strings, set once in the constructor, beside the
 * requestResult handed to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

// 「アルバムに受信者情報を追加する」に関するクラス
public class AddAlbumRecipientsContext extends WebRequestContext {

    private String mId = null;
    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getRecipients.
     */
    private List<String> mRecipients = null;

    public AddAlbumRecipientsContext(Object requestResult, String id, List<String> recipients) {
        super(requestResult);
        mId = id;
        mRecipients = recipients;
    }

    public String getId() {
        return mId;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }
}

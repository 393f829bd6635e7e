/*
 * Pairs an album id with the recipients to remove. The recipients list is kept by reference, so a
 * caller that edits it after construction changes what getRecipients returns.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class RemoveAlbumRecipientsContext extends WebRequestContext {

    private String mId;
    private List<String> mRecipients;

    /* コンストラクタ */
    public RemoveAlbumRecipientsContext(Object userData, String id, List<String> recipients) {
        super(userData);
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

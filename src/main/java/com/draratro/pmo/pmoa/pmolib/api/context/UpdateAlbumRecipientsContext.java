/*
 * Pairs an album id with a new recipients list. It has the same shape as
 * RemoveAlbumRecipientsContext, and the list is stored by reference without a copy.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.util.List;

public class UpdateAlbumRecipientsContext extends WebRequestContext {

    private String mId;
    private List<String> mRecipients;

    /* コンストラクタ */
    public UpdateAlbumRecipientsContext(Object userData, String id, List<String> recipients) {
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

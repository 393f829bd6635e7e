/*
 * Carries an item update: the item id, a new title and description, and an orientation number. The
 * values are stored without checks, so the meaning and range of orientation are left to the code
 * that reads it.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UpdateItemContext extends WebRequestContext {

    private String mId;
    private String mTitle;
    private String mDescription;
    private int mOrientation;

    /* コンストラクタ */
    public UpdateItemContext(Object userData, String id, String title, String description,
            int orientation) {
        super(userData);
        mId = id;
        mTitle = title;
        mDescription = description;
        mOrientation = orientation;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getOrientation() {
        return mOrientation;
    }
}

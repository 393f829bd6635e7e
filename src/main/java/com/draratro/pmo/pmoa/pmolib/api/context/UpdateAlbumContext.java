/*
 * Carries an album's id, title and description with the caller's user data for an album update
 * request, each readable through its own getter.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

/**
 * Album id, title and description of an album update, stored as given.
 */
public class UpdateAlbumContext extends WebRequestContext {

    private String mId = null;
    private String mTitle = null;
    private String mDescription = null;

    /**
     * userData goes to WebRequestContext; null values are accepted and stay null.
     */
    public UpdateAlbumContext(Object userData, String id, String title, String description) {
        super(userData);
        mId = id;
        mTitle = title;
        mDescription = description;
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
}

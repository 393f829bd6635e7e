package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class ReportAbuseContext extends WebRequestContext {

    private final String mReasonNudity;
    private final String mReasonHate;
    private final String mReasonViolent;
    private final String mReasonCopyright;
    private final String mReasonOther;
    private final String mTargetAlbumId;
    private final String mTargetSsCollectionId;

    public ReportAbuseContext(Object userData, String resonNudity,
            String reasonHate, String reasonViolent, String reasonCopyright,
            String reasonOther, String targetAlbumId,
            String targetSsCollectionId) {
        super(userData);
        // Parameter resonNudity feeds mReasonNudity; the other reason parameters map one to one by
        // name.
        mReasonNudity = resonNudity;
        mReasonHate = reasonHate;
        mReasonViolent = reasonViolent;
        mReasonCopyright = reasonCopyright;
        mReasonOther = reasonOther;
        mTargetAlbumId = targetAlbumId;
        mTargetSsCollectionId = targetSsCollectionId;
    }

    public String getReasonNudity() {
        return mReasonNudity;
    }

    public String getReasonHate() {
        return mReasonHate;
    }

    public String getReasonViolent() {
        return mReasonViolent;
    }

    public String getReasonCopyright() {
        return mReasonCopyright;
    }

    public String getReasonOther() {
        return mReasonOther;
    }

    public String getTargetAlbumId() {
        return mTargetAlbumId;
    }

    public String getTargetSsCollectionId() {
        return mTargetSsCollectionId;
    }

}

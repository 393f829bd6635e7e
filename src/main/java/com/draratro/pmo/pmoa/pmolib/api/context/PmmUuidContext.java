/*
 * Carries one pmm GUID string for a request. It is kept in a final field that is set only in the
 * constructor.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class PmmUuidContext extends WebRequestContext {
    /**
     * TAG holds the simple class name, "PmmUuidContext".
     */
    private static final String TAG = PmmUuidContext.class.getSimpleName();

    private final String mPmmGuid;

    /* コンストラクタ */
    public PmmUuidContext(Object userData, String pmmGuid) {
        super(userData);
        mPmmGuid = pmmGuid;
    }

    public String getPmmGuid() {
        return mPmmGuid;
    }
}

/*
 * Holds cover thumbnail bytes and a url string, both null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class SsCollectionCoverThumbResult extends WebRequestResult {
    public byte[] mBinary = null;
    public String mUrl = null;
}

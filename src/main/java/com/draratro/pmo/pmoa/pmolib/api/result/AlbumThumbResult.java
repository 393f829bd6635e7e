/*
 * Holds thumbnail bytes as a raw array, null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class AlbumThumbResult extends WebRequestResult {
    public byte[] mBinary = null;
}

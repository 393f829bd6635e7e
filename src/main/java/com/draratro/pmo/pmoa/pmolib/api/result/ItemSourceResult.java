/*
 * Holds a success flag starting false and an exception starting null.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class ItemSourceResult extends WebRequestResult {
	public boolean mSucceeded = false;
	public Exception mException = null;
}

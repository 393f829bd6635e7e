/*
 * Holds one success flag, which starts false until set.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class ItemSoundResult extends WebRequestResult {
	public boolean mSucceeded = false;
}

/*
 * Holds a list of digest items, left null until a request fills it.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.DigestItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class DigestItemsResult extends WebRequestResult {
	public List<DigestItem> mDigestList = null;
}

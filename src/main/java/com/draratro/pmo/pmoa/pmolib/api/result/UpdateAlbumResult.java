/*
 * Adds no fields to WebRequestResult, so only the inherited state is carried.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class UpdateAlbumResult extends WebRequestResult {
}

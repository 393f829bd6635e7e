/*
 * One callback for withdrawing an Ss collection, receiving the request context, the manager's
 * ResponseStatus and the WithdrawSsCollectionResult that was produced.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.WithdrawSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.result.WithdrawSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public interface WithdrawSsCollectionListener extends WebRequestListener {
	public void onWithdrawSsCollectionResponse(WithdrawSsCollectionContext context, WebRequestManager.ResponseStatus status, WithdrawSsCollectionResult object);
}

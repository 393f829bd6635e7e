/*
 * Extends WebRequestListener with one typed callback for the abuse report call. An implementer
 * receives the ReportAbuseContext, the WebRequestManager.ResponseStatus and the parsed
 * ReportAbuseResult in one invocation.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.ReportAbuseContext;
import com.draratro.pmo.pmoa.pmolib.api.result.ReportAbuseResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

/**
 * Receives the status and parsed ReportAbuseResult of a ReportAbuseRequest.
 */
public interface ReportAbuseListener extends WebRequestListener {
	public void onReportAbuseResponse(ReportAbuseContext context, WebRequestManager.ResponseStatus status, ReportAbuseResult object);
}

/*
 * Callbacks for a resource upload: percentage progress, an UploadResourceResult on completion, or
 * on failure the UploadFileResult.UploadError type, the same error type that UploadFileListener
 * receives.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UploadResourceContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadResourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;

public interface UploadResourceListener extends WebRequestListener {
	public void onUploadResourceProgress(UploadResourceContext context, int percent);
	public void onUploadResourceComplete(UploadResourceContext context, UploadResourceResult object);
	public void onUploadResourceFailed(UploadResourceContext context, UploadFileResult.UploadError error);
}

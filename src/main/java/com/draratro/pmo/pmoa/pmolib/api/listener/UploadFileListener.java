/*
 * Callbacks a file upload reports through: progress as a percentage, the UploadFileResult on
 * completion, or an UploadFileResult.UploadError on failure, each paired with the upload's
 * context.
 */
package com.draratro.pmo.pmoa.pmolib.api.listener;

import com.draratro.pmo.pmoa.pmolib.api.context.UploadFileContext;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;

public interface UploadFileListener extends WebRequestListener {
	public void onUploadFileProgress(UploadFileContext context, int percent);
	public void onUploadFileComplete(UploadFileContext context, UploadFileResult object);
	public void onUploadFileFailed(UploadFileContext context, UploadFileResult.UploadError error);
}

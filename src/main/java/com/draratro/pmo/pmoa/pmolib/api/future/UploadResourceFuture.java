/*
 * Wraps a resource upload's Future and records progress and error from listener callbacks, each
 * under its own lock. It starts with a null future that setFuture replaces. Errors reuse the
 * UploadFileResult error type.
 */
package com.draratro.pmo.pmoa.pmolib.api.future;

import com.draratro.pmo.pmoa.pmolib.api.request.UploadResourceRequest;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadResourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;

import java.util.concurrent.Future;

public class UploadResourceFuture extends WebRequestFuture<UploadResourceResult> implements
		UploadResourceRequest.InnerUploadResourceListener {

	private final Object mProgressCS = new Object();
	private Integer mProgress = 0;

	/**
	 * Starts as NONE; isFailed reflects only the last reported error, so reporting NONE again
	 * makes it false.
	 */
	private UploadFileResult.UploadError mError = UploadFileResult.UploadError.NONE;
	private final Object mErrorCS = new Object();

	public UploadResourceFuture(long requestId) {
		super(requestId, null);
	}

	public void setFuture(Future<UploadResourceResult> future) {
		mFuture = future;
	}

	@Override
	public void onProgress(int progress) {
		synchronized (mProgressCS) {
			mProgress = progress;
		}
	}

	@Override
	public void onErrorOccured(UploadFileResult.UploadError error) {
		synchronized (mErrorCS) {
			mError = error;
		}
	}

	public int getProgress() {
		synchronized (mProgressCS) {
			return mProgress;
		}
	}

	public boolean isFailed() {
		synchronized (mErrorCS) {
			return (mError != UploadFileResult.UploadError.NONE);
		}
	}

}

/*
 * Wraps an upload's underlying Future and records the progress, error and current item id reported
 * through listener callbacks. It is built with a request id and a null future, and setFuture
 * supplies the real Future afterwards. Each of the three values has its own lock object, so
 * reading one never waits on an update to another. isFailed is true while the last reported error
 * is anything but NONE.
 */
package com.draratro.pmo.pmoa.pmolib.api.future;

import com.draratro.pmo.pmoa.pmolib.api.request.UploadFileRequest;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;

import java.util.concurrent.Future;

public class UploadFileFuture extends WebRequestFuture<UploadFileResult> implements
		UploadFileRequest.InnerUploadFileListener {

	private String mPmoItemId;

	private final Object mProgressCS = new Object();
	private Integer mProgress = 0;

	/**
	 * Starts as NONE, so a later callback reporting NONE clears an earlier failure.
	 */
	private UploadFileResult.UploadError mError = UploadFileResult.UploadError.NONE;
	private final Object mErrorCS = new Object();

	private final Object mPmoItemIdCS = new Object();

	public UploadFileFuture(long requestId) {
		super(requestId, null);
	}

	public void setFuture(Future<UploadFileResult> future) {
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

	@Override
	public void onStartUploadNewItem(String pmoItemId) {
		synchronized (mPmoItemIdCS) {
			mPmoItemId = pmoItemId;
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

	public String getPmoItemId() {
		synchronized (mPmoItemIdCS) {
			return mPmoItemId;
		}
	}

}

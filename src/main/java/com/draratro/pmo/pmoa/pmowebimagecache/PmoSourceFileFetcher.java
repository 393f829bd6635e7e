/*
 * Downloads a content item's source file into a given file, blocking on a WebRequestManager
 * request and passing progress on as it goes. The fetcher registers itself as the request's
 * ItemSourceCallback, so onProgress calls from the request are forwarded to the listener given to
 * fetchSourceFile. As in the sound fetcher, the pending future is stored under a static lock so
 * cancel() can reach it from another thread, and the target file is deleted on any non-success
 * outcome. A failed result is split into FILE_NOT_FOUND, IO_ERROR or FAILED according to the
 * exception it carries.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSourceCallback;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class PmoSourceFileFetcher implements ItemSourceCallback
{
	private static final String TAG = "PmoSourceFileFetcher";
	
	/**
	 * Receives the value handed to onProgress, passed through unchanged.
	 */
	public interface OnFetchListener
	{
		public void onProgress(int percentProgress);
	}
	
	private static final Object sFutureLock = new Object();
	private WebRequestFuture<ItemSourceResult> mRequestFuture;
	/**
	 * Set at the start of each fetch and not cleared afterwards, so it always belongs to the
	 * latest fetch.
	 */
	private OnFetchListener mListener;
	
	public FetchFileResult fetchSourceFile(WebRequestManager manager, final String contentId, final long fileSize, final File fileDownload, OnFetchListener listener) {
		FetchFileResult result = new FetchFileResult();
		
		// Stored before the request is posted, so progress callbacks that arrive during the
		// request find the listener.
		mListener = listener;
		
		ItemSourceResult sourceResult = null;
		try
		{
			final String srcCode = null;
			synchronized (sFutureLock)
			{
				// Passing this registers onProgress as the request's progress callback.
				mRequestFuture = manager.postItemSourceRequest(
						contentId,
						fileSize,
						srcCode,
						fileDownload,
						null,
						this);
			}
			sourceResult = mRequestFuture.getResult();
			if (sourceResult.mSucceeded)
			{
				result.responseStatus = WebRequestManager.ResponseStatus.SUCCEEDED;
				result.fetchStatus = FetchFileResult.FetchStatus.SUCCEEDED;
			}
			else if (sourceResult.mException instanceof FileNotFoundException)
			{
				// FileNotFoundException is a subclass of IOException, so it is tested first: an
				// mException of FileNotFoundException yields FILE_NOT_FOUND, while a plain
				// IOException falls through to IO_ERROR; swapping the branches would report both
				// as IO_ERROR.
				result.fetchStatus = FetchFileResult.FetchStatus.FILE_NOT_FOUND;
			}
			else if (sourceResult.mException instanceof IOException)
			{
				result.fetchStatus = FetchFileResult.FetchStatus.IO_ERROR;
			}
			else
			{
				// Covers failures with no exception or one that is not an IOException.
				result.fetchStatus = FetchFileResult.FetchStatus.FAILED;
			}
		}
		catch (InterruptedException e)
		{
			PmoLog.e(TAG, "InterruptedException: " + e.getMessage());
			result.fetchStatus = FetchFileResult.FetchStatus.CANCELED;
		}
		catch (TimeoutException e)
		{
			PmoLog.e(TAG, "TimeoutException: " + e.getMessage());
			// Only the wait timed out, so the outstanding request is cancelled explicitly.
			mRequestFuture.cancel();
			result.fetchStatus = FetchFileResult.FetchStatus.FAILED;
		}
		catch (ExecutionException e)
		{
			PmoLog.e(TAG, "ExecutionException: " + e.getMessage());
			Throwable t = e.getCause();
			if (t != null && t instanceof WebRequestException)
			{
				WebRequestException webEx = (WebRequestException)t;
				result.responseStatus = webEx.getResponseStatus();
				PmoLog.e(TAG, "WebRequestException:" + result.responseStatus);
			}
			result.fetchStatus = FetchFileResult.FetchStatus.FAILED;
		}
		catch (Exception e)
		{
			// Here and for OutOfMemoryError below, fetchStatus is left at the value
			// FetchFileResult starts with.
			PmoLog.e(TAG, "Exception: " + e);
		}
		catch (OutOfMemoryError err)
		{
			PmoLog.e(TAG, "OutOfMemoryError: " + err);
		}
		// Deletes the target on every non-success outcome, including cancellation, file-not-found
		// and IO errors.
		if (result.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED)
		{
			fileDownload.delete();
		}
		
		return result;
	}

	public boolean cancel()
	{
		boolean isCancelled = false;
		synchronized (sFutureLock)
		{
			if (mRequestFuture != null) {
				isCancelled = mRequestFuture.cancel();
			}
		}
		return isCancelled;
	}

	/**
	 * Invoked through ItemSourceCallback; does nothing when no listener was given.
	 */
	@Override
	public void onProgress(int progress) {
		if (mListener != null) {
			mListener.onProgress(progress);
		}
	}

}

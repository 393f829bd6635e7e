/*
 * Downloads the sound for one content item into a given file by posting a request through
 * WebRequestManager and blocking until the result arrives, then maps the outcome to a
 * FetchFileResult. The pending future is kept in a field so another thread can abort it through
 * cancel(). Both methods touch that field under a lock that is static and therefore shared by
 * every fetcher instance. Any outcome other than success deletes the target file.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.pmolib.api.result.ItemSoundResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class PmoSoundFileFetcher
{
	private static final String TAG = "PmoSoundFileFetcher";

	/**
	 * Static, so all instances share one monitor even though each has its own mRequestFuture.
	 */
	private static final Object sFutureLock = new Object();
	private WebRequestFuture<ItemSoundResult> mRequestFuture;

	public FetchFileResult fetchSoundFile(WebRequestManager webRequestManager, String contentId, File fileDownload)
	{
		FetchFileResult result = new FetchFileResult();

		ItemSoundResult soundResult = null;
		try
		{
			synchronized (sFutureLock)
			{
				// Published under the lock so a concurrent cancel() sees this future rather than
				// an earlier one.
				mRequestFuture = webRequestManager.postItemSoundRequest(contentId,null,fileDownload,null);
			}
			soundResult = mRequestFuture.getResult();
			if (soundResult.mSucceeded)
			{
				result.responseStatus = WebRequestManager.ResponseStatus.SUCCEEDED;
				result.fetchStatus = FetchFileResult.FetchStatus.SUCCEEDED;
			}
			else
			{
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
			// Only the wait ended, so the outstanding request is cancelled explicitly.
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
			// Other exceptions and OutOfMemoryError only log; fetchStatus keeps whatever value
			// FetchFileResult starts with.
			PmoLog.e(TAG, "Exception: " + e);
		}
		catch (OutOfMemoryError err)
		{
			PmoLog.e(TAG, "OutOfMemoryError: " + err);
		}
		// Removes the target file on every non-success outcome so a partial download is not left
		// behind; the return value of delete is ignored.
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
			if (mRequestFuture != null)
			{
				isCancelled = mRequestFuture.cancel();
			}
		}
		return isCancelled;
	}
	
}

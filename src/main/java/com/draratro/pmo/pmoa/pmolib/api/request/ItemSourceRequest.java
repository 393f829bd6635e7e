/*
 * Downloads an item's source file to local storage while reporting progress as a percentage.
 * request() GETs the item's source and, on SUCCEEDED, copies the context's expected size into
 * mFileSize before writeToFile streams the body to the output file. Each chunk written triggers
 * notifyProgress, which turns the running byte count into a percentage for the optional callback.
 * writeToFile records success in mSucceeded and any caught exception in mException. result()
 * copies both, and onResponse forwards the context, status and result to the listener if one is
 * present.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemSourceContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSourceCallback;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSourceListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ItemSourceRequest extends WebRequestTask<ItemSourceContext, ItemSourceListener, ItemSourceResult> {
    private static final String TAG = "ItemSourceRequest";

    /**
     * May be null, in which case progress is not reported.
     */
    private ItemSourceCallback mCallback;
    private static final int BUFFER_SIZE = 64 * 1024;
    private boolean mSucceeded = false;
    /**
     * Holds the last exception caught in writeToFile, including failures while closing streams, so
     * a close error replaces an earlier copy error.
     */
    private Exception mException;
    /**
     * Stays 0 unless the response succeeded, and a value of 0 turns progress reporting off.
     */
    private long mFileSize = 0;

    public ItemSourceRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, ItemSourceContext context, ItemSourceListener listener, ItemSourceCallback callback) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
        this.mCallback = callback;
    }

    private String getQueryString() {
        return null;
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/items/{item_id}/source";
        url = url.replace("{item_id}", mContext.mId);
        String queryString = getQueryString();
        HttpWebRequest.HttpResponseStatus responseStatus = mHttpWebRequest.sendRequest("GET", url, queryString);
        if (responseStatus != null && HttpWebRequest.HttpResponseStatus.SUCCEEDED == responseStatus) {
            // Must be set before writeToFile runs, because notifyProgress divides by it.
            mFileSize = mContext.mFileSize;
            responseStatus = this.writeToFile(mContext.mOutputFile, mHttpWebRequest.getBodyStream());
        } else {
            PmoLog.e(TAG, "response is invalid.");
        }
        return responseStatus;
    }

    /**
     * Returns UNKNOWN for a null file or stream or for an ordinary exception, CANCELED on
     * interruption, and SUCCEEDED after the final flush. The two null-argument returns leave
     * mException null. Once past the null checks, the body stream is closed here.
     */
    private HttpWebRequest.HttpResponseStatus writeToFile(File outputFile, InputStream is) {
        HttpWebRequest.HttpResponseStatus httpResponseStatus = HttpWebRequest.HttpResponseStatus.UNKNOWN;

        if (outputFile == null) {
            PmoLog.e(TAG, "outputFile is null.");
            return httpResponseStatus;
        }

        if (is == null) {
            PmoLog.e(TAG, "inputStream is null.");
            return httpResponseStatus;
        }

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            bos = new BufferedOutputStream(fos);
            byte[] buf = new byte[BUFFER_SIZE];
            int size;
            long writtenSize = 0;
            while ((size = is.read(buf, 0, buf.length)) != -1) {
                // Checked after each read, so the chunk just read is discarded on cancellation.
                // Thread.interrupted() also clears the flag.
                if (Thread.interrupted()) {
                    PmoLog.e(TAG, "interrupted");
                    throw new InterruptedException();
                }
                bos.write(buf, 0, size);
                writtenSize += size;
                // Called once per chunk, and each read returns at most 65536 bytes, so progress is
                // reported at least that often.
                this.notifyProgress(writtenSize);
            }
            bos.flush();
            httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            mSucceeded = true;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, e);
            httpResponseStatus = HttpWebRequest.HttpResponseStatus.CANCELED;
            mException = e;
        } catch (FileNotFoundException e) {
            PmoLog.e(TAG, e);
            mException = e;
        } catch (IOException e) {
            PmoLog.e(TAG, e);
            mException = e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            mException = e;
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
                mException = e;
            }
            try {
                // If bos.close() throws, fos.close() in the same block is skipped.
                if (null != bos) bos.close();
                if (null != fos) fos.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
                mException = e;
            }
        }

        return httpResponseStatus;
    }

    /**
     * Does nothing when no callback is set or when the size is zero or negative, which avoids
     * division by zero. The multiplication runs in long before the cast: with mFileSize 1,000,000,
     * after 65,536 bytes it gives 6,553,600 / 1,000,000 = 6. The percentage can exceed 100 if more
     * bytes arrive than the expected size.
     */
    private void notifyProgress(long writtenSize) {
        if (mCallback != null && mFileSize > 0) {
            int percent = (int)(writtenSize * 100 / mFileSize);
            mCallback.onProgress(percent);
        }
    }

    @Override
    public ItemSourceResult result() {
        ItemSourceResult result = new ItemSourceResult();
        result.mSucceeded = mSucceeded;
        result.mException = mException;
        return result;
    }

    @Override
    protected void onResponse(ItemSourceContext context, WebRequestManager.ResponseStatus responseStatus, ItemSourceResult result) {
        if (mListener != null) {
            mListener.onItemSourceResponse(context, responseStatus, result);
        }
    }
}

/*
 * Downloads the AAC sound of one item to a local file. request() issues a GET for the item's
 * sound. Only when the HTTP layer reports SUCCEEDED does it stream the body into the context's
 * output file through writeToFile, whose status then replaces the HTTP status. writeToFile sets
 * mRequestSucceeded after a complete copy, and result() reports that flag, so the result means
 * something only after request() has run. onResponse passes the context, status and result to the
 * listener when one is set.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.ItemSoundContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSoundListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSoundResult;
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

public class ItemSoundRequest extends WebRequestTask<ItemSoundContext, ItemSoundListener, ItemSoundResult> {
    private static final String TAG = "ItemSoundRequest";

    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Set only by writeToFile after the whole body is flushed. It stays false on any error, on
     * cancellation or on a non-success response.
     */
    private boolean mRequestSucceeded = false;

    public ItemSoundRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret, ItemSoundContext context, ItemSoundListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    /**
     * Always returns null, which request() passes to sendRequest as the query string.
     */
    private String getQueryString() {
        return null;
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String url = mServerUrl + "/api/3.0/items/{item_id}/sounds/aac";
        // For an id of "123" this yields mServerUrl + "/api/3.0/items/123/sounds/aac". mId must
        // not be null, because String.replace throws NullPointerException on a null replacement.
        url = url.replace("{item_id}", mContext.mId);
        String queryString = getQueryString();
        HttpWebRequest.HttpResponseStatus responseStatus = mHttpWebRequest.sendRequest("GET", url, queryString);
        // Any other status, including null, is returned unchanged and no file is written.
        if (responseStatus != null && HttpWebRequest.HttpResponseStatus.SUCCEEDED == responseStatus) {
            responseStatus = this.writeToFile(mContext.mOutputFile, mHttpWebRequest.getBodyStream());
        } else {
            PmoLog.e(TAG, "response is invalid.");
        }

        return responseStatus;
    }

    /**
     * Returns UNKNOWN when the file or stream is null or when any non-interrupt exception occurs,
     * CANCELED on interruption, and SUCCEEDED only after the last chunk is flushed.
     * FileOutputStream truncates an existing file, and a failed copy leaves whatever bytes were
     * already written. Once past the null checks, the body stream is closed here in every case.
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
                // Thread.interrupted() also clears the interrupt flag. Because the check follows a
                // read, the chunk just read is dropped on cancellation.
                if (Thread.interrupted()) {
                    PmoLog.e(TAG, "interrupted");
                    throw new InterruptedException();
                }
                bos.write(buf, 0, size);
                writtenSize += size;
            }
            PmoLog.e(TAG, "writtenSize: " + writtenSize);
            bos.flush();
            httpResponseStatus = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
            mRequestSucceeded = true;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, e);
            httpResponseStatus = HttpWebRequest.HttpResponseStatus.CANCELED;
        } catch (FileNotFoundException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
            try {
                // Closing bos also closes fos, so the fos.close() below is a second close of the
                // same stream.
                if (null != bos) bos.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
            try {
                if (null != fos) fos.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
        }

        return httpResponseStatus;
    }

    @Override
    public ItemSoundResult result() {
        ItemSoundResult result = new ItemSoundResult();
        result.mSucceeded = mRequestSucceeded;
        return result;
    }

    @Override
    protected void onResponse(ItemSoundContext context, WebRequestManager.ResponseStatus responseStatus, ItemSoundResult result) {
        if (mListener != null) {
            mListener.onItemSoundResponse(context, responseStatus, result);
        }
    }
}

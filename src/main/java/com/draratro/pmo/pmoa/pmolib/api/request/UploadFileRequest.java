/*
 * Uploads one local file to the server in two phases: a pre-upload POST to the items endpoint
 * registers the file's name, size, MIME type and hash and returns an upload URL and new item id,
 * then the file bytes are streamed to that URL. request() runs checkBeforeRequest,
 * preUploadRequest and uploadBinalyFile in that order, and each returns null to continue or a
 * status to stop. The steps share state through fields: mLastError, the validated file facts, and
 * the URL and ids taken from responses. A conflict or server-busy reply can end the request early
 * as success without sending bytes. Progress and errors go to an inner listener under this
 * object's lock, and to the main listener through the handler.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.UploadFileContext;
import com.draratro.pmo.pmoa.pmolib.api.exception.UploadFileException;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadFileListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult.UploadError;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestErrorDetail;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpConnection;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.pmolib.util.Iso8601Format;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileRequest extends WebRequestTask <UploadFileContext, UploadFileListener, UploadFileResult> {

    private static final String TAG = "UploadFileRequest";

    /**
     * Callbacks made on the thread running request(), always while holding this object's lock;
     * onErrorOccured fires once at the end of every request() call, with NONE on success.
     */
    public interface InnerUploadFileListener {
        public abstract void onStartUploadNewItem(String mNewItemId);
        public abstract void onErrorOccured(UploadError error);
        public abstract void onProgress(int progress);
    }

    private InnerUploadFileListener mInnerListener = null;
    /**
     * Takes the same lock as the notify methods, so the listener cannot be swapped while one of
     * its callbacks is running.
     */
    public void setInnterProgressListener(InnerUploadFileListener listener) {
        synchronized (this) {
            mInnerListener = listener;
        }
    }

    /**
     * 128 * 1024 = 131072 bytes are read from the file and written to the connection per loop
     * pass.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * 200 * 1024 * 1024 = 209715200 bytes, which fits in an int, so the (int)mFileSize cast in
     * uploadBinalyFile keeps its value for any file that passes checkBeforeRequest.
     */
    private static final int MAX_FILE_SIZE = 200 * 1024 * 1024;

    /**
     * Highest progress value already reported; notifyProgress drops anything not above it, so
     * listeners only ever see rising values and never 0.
     */
    private int mLastProgress = 0;
    /**
     * Error reported to listeners and exceptions; request() sets it to UNKNOWN first, and each
     * step overwrites it when it fails or clears it to NONE on an accepted conflict or busy reply.
     */
    private UploadError mLastError = UploadError.NONE;

    private String mOriginalFileName;
    private String mMimeType;
    private long mFileSize;
    private String mHash;
    private String mUploadUrl;
    private String mNewItemId;
    /**
     * Id of the existing item named in a conflict reply; when non-empty, result() reports it
     * instead of a new item.
     */
    private String mConfrictItemId;
    /**
     * Stays null unless a server-busy reply carried a wait time; result() copies it only when set.
     */
    private Long mWaitTime;
    private Boolean mSkipByConfricted;

    /**
     * mSkipByConfricted starts false so result() reports a conflict as not skipped unless
     * preUploadRequest marks it.
     */
    public UploadFileRequest(String serverUrl, String userAgent, String accessToken, String accessTokenSecret,
                             UploadFileContext context, UploadFileListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;
        mWaitTime = null;
        mSkipByConfricted = false;
    }

    @Override
    public HttpResponseStatus request() throws InterruptedException {
        try {
            mLastError = UploadError.UNKNOWN;

            HttpResponseStatus status = checkBeforeRequest();
            if (status != null) {
                return status;
            }
            
            // May return SUCCEEDED by itself for a busy or conflicting auto upload, which ends the
            // request here without sending any bytes.
            status = preUploadRequest();
            if (status != null) {
                return status;
            }

            throwExceptionIfInterrupted();
            
            // mUploadUrl comes from the pre-upload reply, or from the content body update on a
            // manual conflict; if that update failed it is null and uploadBinalyFile stops with
            // SERVER_ERROR.
            status = uploadBinalyFile(mUploadUrl);
            if (status != null) {
                return status;
            }

            // The final 100 is sent only after the upload response code was accepted, since the
            // loop caps itself at 99.
            notifyProgress(100);
            mLastError = UploadError.NONE;

            return HttpResponseStatus.SUCCEEDED;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.UNKNOWN;
            return HttpResponseStatus.UNKNOWN;
        } finally {
            // Runs on every exit, including success and interruption, so the inner listener always
            // learns the final error state.
            notifyLastError();
        }
    }

    @Override
    public UploadFileResult result() {
        UploadFileResult  result = new UploadFileResult();
        
        if (mNewItemId != null && ! mNewItemId.isEmpty()) {
            result.mUploadedItemId = mNewItemId;
        }
        else if (mConfrictItemId != null && ! mConfrictItemId.isEmpty() ) {
            //Conflict
            result.mUploadedItemId = mConfrictItemId;
           	result.mSkipByConfricted = mSkipByConfricted;
        }
        
        
        if (mWaitTime != null) {
        	result.mAutoUploadWaitTime = mWaitTime;
        }
        
        return result;
    }

    @Override
    protected void throwRequestException(HttpResponseStatus status) throws UploadFileException {
        throw new UploadFileException(mLastError);
    }

    @Override
    protected void onResponse(UploadFileContext context, ResponseStatus status, UploadFileResult result) {
        if(mListener != null) {
            if (status == ResponseStatus.SUCCEEDED) {
                mListener.onUploadFileComplete(context, result);
            } else {
                mListener.onUploadFileFailed(context, mLastError);
            }
        }
    }

    /**
     * Checks the file at the upload path and stores the name, MIME type, size and hash that both
     * query strings send; returns null when every check passes. The name comes from the original
     * path and falls back to the upload file's own name when empty. The MIME type is looked up
     * from the upload path, not the original one.
     */
    private HttpResponseStatus checkBeforeRequest() {
        File file = new File(mContext.getUploadPath());
        if (! file.exists() || ! file.isFile() ) {
            PmoLog.e(TAG, "checkBeforeRequest() : file is invalid.");
            mLastError = UploadError.FILE_NOT_FOUND;
            return HttpResponseStatus.UNKNOWN;
        }

        File originalFile = new File(mContext.getOriginalPath());
        mOriginalFileName = originalFile.getName();
        if (mOriginalFileName == null || mOriginalFileName.isEmpty()) {
            String mUploadFileName = file.getName();
            if(mUploadFileName == null || mUploadFileName.isEmpty()) {
                PmoLog.e(TAG, "checkBeforeRequest() : mFileName is invalid.");
                mLastError = UploadError.FORMAT_NOT_SUPPORTED;
                return HttpResponseStatus.UNKNOWN;
            }
            else {
            	mOriginalFileName = mUploadFileName;
            }
        }

        mMimeType = ContentTypes.getMimeType(file.getPath());
        if (mMimeType == null) {
            PmoLog.e(TAG, "checkBeforeRequest() : mMimeType is invalid.");
            mLastError = UploadError.FORMAT_NOT_SUPPORTED;
            return HttpResponseStatus.UNKNOWN;
        }

        mFileSize = file.length();
        // Both an empty file and one above MAX_FILE_SIZE are refused; for example a 0-byte file or
        // a 300 MiB file sets FORMAT_NOT_SUPPORTED.
        if (mFileSize <= 0 || mFileSize > MAX_FILE_SIZE) {
            PmoLog.e(TAG, "checkBeforeRequest() : mFileSize is invalid.");
            mLastError = UploadError.FORMAT_NOT_SUPPORTED;
            return HttpResponseStatus.UNKNOWN;
        }

        mHash = mContext.getHash();
        if (mHash == null || mHash.isEmpty()) {
            PmoLog.e(TAG, "checkBeforeRequest() : mHash is invalid.");
            mLastError = UploadError.FORMAT_NOT_SUPPORTED;
            return HttpResponseStatus.UNKNOWN;
        }

        return null;
    }

    /** アップロード前リクエスト */

    private HttpResponseStatus preUploadRequest() throws InterruptedException {

        // Sends the pre-upload POST and then acts on the parsed reply: null from the checker means
        // continue, which covers a normal reply, a conflict and a server-busy reply.
        String requestUrl = getPostUploadUrl(mServerUrl, mContext);
        HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", requestUrl, getQueryStringPreUpload());
        status = checkPreUploadResponseResult(status);
        if ( status == null ) {

            // サーバービジーの場合、未待機の自動アップロードのファイルは完了扱いとする
            if ( isAutoUpload() && mWaitTime != null && mWaitTime > 0){
                // Any non-null user data counts as already waited; an auto upload that has not
                // waited yet ends here as success, so the caller can retry it after mWaitTime.
                boolean alreadyWaitedForAutoUpload = isAlreadyWaitedForAutoUpload(mContext.getUserData());
                if (!alreadyWaitedForAutoUpload) {
                    notifyProgress(100);
                    return HttpResponseStatus.SUCCEEDED;
                }

                PmoLog.d(TAG, "alreadyWaitedForAutoUpload is true.");
            }

            // Conflict の場合、自動アップロードのファイルはスキップし、手動アップロードのファイルは COU Api を実行
            if ( mConfrictItemId != null && !mConfrictItemId.isEmpty() ) {
                // Auto uploads that conflict are marked skipped and finish as success; manual
                // uploads instead fetch a new upload URL for the existing item.
                if ( isAutoUpload() ) {
                    mSkipByConfricted = true;
                    notifyProgress(100);
                    return HttpResponseStatus.SUCCEEDED;
                }

                // Content Body Update Api に組込む
                mUploadUrl = getContentBodyUpdateUrl(mConfrictItemId, true /* is original */);
            }

        }

        // A non-null status here is a failure from the checker, with mLastError already set.
        return status;
    }

    private String getPostUploadUrl(String serverURL, UploadFileContext uploadFileContext) {
        // Builds serverURL + "/api/3.0/items", adding "?upload_type=" and the type only when the
        // context gives a non-empty one.
        String url = serverURL + "/api/3.0/items";
        String upload_type = uploadFileContext.getUploadType();

        if (!TextUtils.isEmpty(upload_type)) {
            url += "?upload_type=" + upload_type;
        }

        return url;
    }

    private String getQueryStringPreUpload() {
        // Fields come from checkBeforeRequest, so it must run first. recorded_date is sent only
        // for a positive created date and is formatted from the local-time value; hash_check is
        // always true.
        StringBuffer sb = new StringBuffer();

        appendQueryParam("file_name", mOriginalFileName, sb);
        appendQueryParam("file_size", mFileSize, sb);
        appendQueryParam("mime_type", mMimeType, sb);

        appendQueryParam("title", mContext.getTitle(), sb);
        appendQueryParam("description", mContext.getDescription(), sb);

        if (mContext.getCreatedDate() > 0) {
            appendQueryParam("recorded_date", Iso8601Format.format(mContext.getCreatedDateInLocalTime()), sb);
        }

        appendQueryParam("hash", mHash, sb);
        appendQueryParam("hash_type", mContext.getHashType(), sb);
        appendQueryParam("hash_version", mContext.getHashVersion(), sb);
        appendQueryParam("hash_library_version", mContext.getHashLibraryVersion(), sb);
        appendQueryParam("hash_check", true, sb);
        appendQueryParam("is_original", mContext.gerIsOriginal(), sb);
        
        if (isAutoUpload()) {            
            // server_busy_check is asked for only on the first try of an auto upload, so a retry
            // that already waited cannot be put off again.
            boolean alreadyWaitedForAutoUpload = isAlreadyWaitedForAutoUpload(mContext.getUserData());
            if (!alreadyWaitedForAutoUpload) {
                appendQueryParam("server_busy_check", true, sb);
            }
            else {
                PmoLog.d(TAG, "alreadyWaitedForAutoUpload is true");
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns null to let preUploadRequest continue, or a failure status with mLastError set. A
     * success reply must carry both upload_url and item_id. Error replies are sorted by their
     * detail code: 400300 is a conflict, 403200 is server busy, and 400200 turns the converted
     * error into STORAGE_FULL.
     */
    private HttpResponseStatus checkPreUploadResponseResult(HttpResponseStatus status) {
        if (status == HttpResponseStatus.SUCCEEDED) {
            if (!parseResponsePreUploadResult()) {
                return HttpResponseStatus.UNKNOWN;
            }

            if ( mUploadUrl == null || mNewItemId == null || mUploadUrl.isEmpty() || mNewItemId.isEmpty() ) {
                mLastError = UploadError.SERVER_ERROR;
                return HttpResponseStatus.UNKNOWN;
	        }

            // The new item id is announced as soon as it is known, before any bytes are sent.
            notifyUploadNewItem(mNewItemId);
            return null;
        }
        else {
		    WebRequestErrorDetail detail = getErrorDetail();
		    if ( isEqualsFirstErrorDetailFromDetail(detail, "400300") ) {
		        // Conflict時、COU Api を実行する
		        if (detail == null || detail.mErrorItems == null || detail.mErrorItems.size() <= 0 || detail.mErrorItems.get(0) == null) {
		            PmoLog.e(TAG, "detail or detail.mErrorItems is invalid.");
		            mLastError = UploadError.UNKNOWN;
		            return HttpResponseStatus.UNKNOWN;
		        }
		        // The conflicting item id is taken from the first error item; an empty id means
		        // the reply cannot be used and is treated as SERVER_ERROR.
		        mConfrictItemId = detail.mErrorItems.get(0).mItemId;
		        if (mConfrictItemId == null || mConfrictItemId.isEmpty()) {
		            mLastError = UploadError.SERVER_ERROR;
		            return HttpResponseStatus.UNKNOWN;
		        }
                // Clearing the error lets preUploadRequest treat the conflict as a normal path
                // rather than a failure.
                mLastError = UploadError.NONE;
                PmoLog.d(TAG, "WebRequestErrorDetail.PMO_ERROR_CODE_ALREADY_REGISTERED");
                return null;
		    }
		    else if (isEqualsFirstErrorDetailFromDetail(detail, "403200")) {
                if (detail == null || detail.mErrorItems == null || detail.mErrorItems.size() <= 0 || detail.mErrorItems.get(0) == null) {
                    PmoLog.e(TAG, "detail or detail.mErrorItems is invalid.");
                    mLastError = UploadError.UNKNOWN;
                    return HttpResponseStatus.UNKNOWN;
                }
                PmoLog.d(TAG, "server busy. wait auto upload Item.");
                mLastError = UploadError.NONE;
                // The wait time comes from the first error item and may be null, in which case
                // preUploadRequest skips its busy branch.
                mWaitTime = detail.mErrorItems.get(0).mWaitTime;
                return null;
            }
            else {
                mLastError = convertUploadError(status);
                if ( isEqualsFirstErrorDetailFromDetail(detail, "400200") )
                    mLastError = UploadError.STORAGE_FULL;
                return status;
            }
		}
    }

    /**
     * A missing key leaves its field unchanged yet still returns true;
     * checkPreUploadResponseResult then catches the missing URL or id. Only a JSONException makes
     * it return false, which leads to UNKNOWN.
     */
    private boolean parseResponsePreUploadResult() {
        boolean success = false;
        try {
            JSONObject json = mHttpWebRequest.getBodyJson();
            if ( json.has("upload_url")) {
                mUploadUrl = json.getString("upload_url");
            }
            if (json.has("item_id")) {
                mNewItemId = json.getString("item_id");
            }
            success = true;
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            return false;
        }
        return success;
    }

    /** アップロード前Conflict時、実行する */

    private String getContentBodyUpdateUrl(String confrictId, boolean is_original) throws InterruptedException {
        // Returns the upload URL for sending new content to an existing item, or null when the id
        // or query is empty, the request fails, or the reply has no upload_url.
        String responseUploadUrl = null;
        if (TextUtils.isEmpty(confrictId)) {
            PmoLog.e(TAG, "confrictId == empty");
            return responseUploadUrl;
        }

        String param = getQueryStringContentBodyUpdate(confrictId, is_original);
        if (TextUtils.isEmpty(param)) {
            PmoLog.e(TAG, "param == empty");
            return responseUploadUrl;
        }

        String url = mServerUrl + "/api/3.0/items/{item_id}";

        StringBuilder sb = new StringBuilder(url);
        // Replaces the "{item_id}" placeholder with the conflict id; for id abc the path ends in
        // "/api/3.0/items/abc".
        sb.replace(sb.indexOf("{item_id}"), sb.indexOf("{item_id}") + "{item_id}".length(), confrictId);
        String requestUrl = sb.toString();

        // This reuses mHttpWebRequest, so the pre-upload reply body is replaced by this one.
        HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", requestUrl, param);
        responseUploadUrl = parseResponseContentBodyUpdateResult(status);

        return responseUploadUrl;
    }

    private String getQueryStringContentBodyUpdate(String confrictId, boolean is_original) {
        // Unlike the pre-upload query, this sends the item id and the caller's is_original flag,
        // with no title, description or hash_check.
        StringBuffer sb = new StringBuffer();

        appendQueryParam("item_id", confrictId, sb);

        appendQueryParam("file_name", mOriginalFileName, sb);
        appendQueryParam("file_size", mFileSize, sb);
        appendQueryParam("mime_type", mMimeType, sb);

        appendQueryParam("is_original", is_original, sb);

        appendQueryParam("hash", mHash, sb);
        appendQueryParam("hash_type", mContext.getHashType(), sb);
        appendQueryParam("hash_version", mContext.getHashVersion(), sb);
        appendQueryParam("hash_library_version", mContext.getHashLibraryVersion(), sb);

        return sb.toString();
    }

    private String parseResponseContentBodyUpdateResult(HttpResponseStatus status) {
        // The item id is only logged when missing and is not returned; a JSON error leaves both
        // values null, so the result is null.
        if (status == HttpResponseStatus.SUCCEEDED) {
            String responseUploadUrl = null;
            String responseItemId = null;
            try {
                JSONObject json = mHttpWebRequest.getBodyJson();
                if (json.has("upload_url")) {
                    responseUploadUrl = json.getString("upload_url");
                }
                if (json.has("item_id")) {
                    responseItemId = json.getString("item_id");
                }
            } catch (JSONException e) {
            	PmoLog.e(TAG, e);
            }
            if (TextUtils.isEmpty(responseItemId)) {
                PmoLog.e(TAG, "responseItemId == empty");
            }
            if (TextUtils.isEmpty(responseUploadUrl)) {
                PmoLog.e(TAG, "responseUploadUrl == empty");
                responseUploadUrl = null;
            }
            return responseUploadUrl;
        }
        else {
        	PmoLog.e(TAG, "status: " + status);
            return null;
        }
    }

    /** ファイル本体のアップロード */

    private HttpResponseStatus uploadBinalyFile(String postUrl) throws InterruptedException {
        // Uses its own HttpConnection rather than mHttpWebRequest. The file is streamed first, and
        // the response code is read only after both streams are closed.
        HttpConnection httpWebRequest = new HttpConnection(null, mUserAgent);
        InputStream in = null;
        OutputStream out = null;
        try {
            // A null or empty URL, such as after a failed content body update, stops the upload as
            // SERVER_ERROR before the file is opened.
            if (postUrl == null || postUrl.isEmpty()) {
                PmoLog.e(TAG, "uploadBinalyFile() : postURl is invalid.");
                mLastError = UploadError.SERVER_ERROR;
                return HttpResponseStatus.SERVER_ERROR;
            }
            
            long length = 0;

            // ファイル読み込み準備
            File file = new File(mContext.getUploadPath());
            in = new FileInputStream(file);

            // HTTPコネクション準備
            out = httpWebRequest.openForUpload(postUrl, mMimeType, (int)mFileSize);

            // アップロードストリーム処理
            byte[] buf = new byte[BUFFER_SIZE];
            // The loop ends when read returns -1 at end of file, or zero bytes; each chunk is
            // flushed before the next read.
            while (true) {
                // Progress advances by the bytes read. The cap holds it at 99 until request()
                // reports 100 after the response code is accepted.
                int exitsize = in.read(buf, 0, buf.length);
                if (exitsize <= 0) {
                    break;
                }

                out.write(buf, 0, exitsize);
                out.flush();

                length += exitsize;
                // Checking after every chunk lets a cancel stop the upload mid-file, and the
                // finally block still closes both streams.
                throwExceptionIfInterrupted();

                // For a 1000000-byte file, the first chunk gives 131072 / 1000000 * 100 = 13.1,
                // cast to 13; the last chunk reaches 100 and is held at 99.
                int progress = (int) (((double) length / (double) mFileSize) * 100);
                if (progress >= 100) {
                    notifyProgress(99);
                } else {
                    notifyProgress(progress);
                }
            }
            out.flush();

        } catch (MalformedURLException e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.CONNECTION_ERROR;
            return HttpResponseStatus.UNKNOWN;
        } catch (FileNotFoundException e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.FILE_NOT_FOUND;
            return HttpResponseStatus.UNKNOWN;
        } catch (IOException e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.CONNECTION_ERROR;
            return HttpResponseStatus.UNKNOWN;
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.CONNECTION_ERROR;
            return HttpResponseStatus.UNKNOWN;
        } catch (InterruptedException e) {
            PmoLog.e(TAG, e);
            throw e;
        } finally {
            // Runs on every exit from the streaming block, errors included; close failures are
            // ignored so they cannot hide the real result.
            if (out != null) try {out.close();} catch (IOException e) {/* ignore */}
            if (in != null) try {in.close();} catch (IOException e) {/* ignore */}
        }

        try {
            int responseCode = httpWebRequest.getResponseCode();
            // Both 200 and 201 count as success and return null; 502 and 503 get their own errors,
            // and any other code is SERVER_ERROR.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                return null;
            }

            switch (responseCode) {
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                mLastError = UploadError.BAD_GATEWAY;
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                mLastError = UploadError.SERVICE_UNAVAILABLE;
                break;
            default:
                mLastError = UploadError.SERVER_ERROR;
                break;
            }

            return HttpResponseStatus.UNKNOWN;

        } catch (IOException e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.CONNECTION_ERROR;
            return HttpResponseStatus.UNKNOWN;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            mLastError = UploadError.CONNECTION_ERROR;
            return HttpResponseStatus.UNKNOWN;
        }
    }

    /**
     * Turns a failed HTTP status into an upload error; client-side statuses are grouped with
     * connection errors, and any status not listed becomes UNKNOWN.
     */
    private UploadError convertUploadError(HttpResponseStatus httpStatus) {
        UploadError error = UploadError.NONE;
        switch (httpStatus) {
        case SUCCEEDED:
            error = UploadError.NONE;
            break;

        case CONNECTION_ERROR:
        case INVALID_URL:
            error = UploadError.CONNECTION_ERROR;
            break;
        case CLIENT_ERROR:
        case INVALID_REQUEST:
        case NOT_FOUND:
            error = UploadError.CONNECTION_ERROR;
            break;
        case TOKEN_EXPIRED:
            error = UploadError.TOKEN_EXPIRED;
            break;
        case SERVER_ERROR:
            error = UploadError.SERVER_ERROR;
            break;
        default:
            error = UploadError.UNKNOWN;
            break;
        }
        return error;
    }

    private void notifyLastError() {
        synchronized (this) {
            if (mInnerListener != null) {
                mInnerListener.onErrorOccured(mLastError);
            }
        }
    }
    private void notifyUploadNewItem(final String mNewItemId) {
        synchronized (this) {
            if (mInnerListener != null) {
                mInnerListener.onStartUploadNewItem(mNewItemId);
            }
        }
    }

    /**
     * Drops values not above mLastProgress; for calls with 13, 13 and then 26, only 13 and 26 are
     * delivered. The main listener is reached only through the handler when mNotifyUiThreadEvent
     * is set, while the inner listener is called on this thread. Values above 100 are clamped for
     * both listeners.
     */
    private void notifyProgress(final int progress) {

        if (progress <= mLastProgress) {
            return;
        }
        else {
            mLastProgress = progress;
        }

        if(mNotifyUiThreadEvent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onUploadFileProgress(mContext, (progress > 100) ? 100 : progress);
                    }
                }
            });
        }

        synchronized (this) {
            if (mInnerListener != null) {
                mInnerListener.onProgress(progress > 100 ? 100: progress);
            }
        }
    }
    
    private boolean isAutoUpload() {
        return mContext.getIsAutoUpload();
    }

    /**
     * Any non-null user data counts as already waited; a value that is not a Long is logged as
     * invalid but still returns true.
     */
    private boolean isAlreadyWaitedForAutoUpload(Object userData) {
        boolean alreadyWaited = false;
        if (userData != null) {
            alreadyWaited = true;

            if (!(userData instanceof Long)) {
                PmoLog.e(TAG, "userData is invalid.");
            }
        }

        return alreadyWaited;
    }

    private void throwExceptionIfInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag, so the thrown InterruptedException is the only
        // remaining sign of the interrupt.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}

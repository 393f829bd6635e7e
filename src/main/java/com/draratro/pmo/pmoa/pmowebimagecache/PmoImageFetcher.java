/*
 * Downloads thumbnails, album covers and avatars synchronously. Each method posts one request
 * through the WebRequestManager, blocks on its future for up to REQUEST_TIMEOUT_SECONDS and turns
 * the outcome into a FetchFileResult instead of throwing. Returned bytes mean SUCCEEDED for both
 * statuses. An interruption gives CANCELED, and a timeout or failed execution gives FAILED, with
 * the server status copied when the failure wraps a WebRequestException. The four fetch methods
 * share this body and differ only in the request they post and its result type.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.pmolib.api.result.AlbumThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsUserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PmoImageFetcher {

    private static final String TAG = "PmoImageFetcher";
    /**
     * Longest wait, in seconds, on a request before it is cancelled and reported as FAILED.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 40;

    public static FetchFileResult fetchThumbnailImage(WebRequestManager requestManager,
            String contentId, String requestSizeName) {
        // Same fetch with addExif set to false.
        return fetchThumbnailImage(requestManager, contentId, requestSizeName, false);
    }

    public static FetchFileResult fetchThumbnailImage(WebRequestManager requestManager,
            String contentId, String requestSizeName, boolean addExif) {

        // Both statuses start as UNKNOWN, and each branch below fills in only what it learns.
        FetchFileResult fetchImageResult = new FetchFileResult();

        WebRequestFuture<ItemThumbResult> future = requestManager.postItemThumbRequest(contentId,
                requestSizeName, addExif, null, null);
        try {
            // Blocks the calling thread until the result arrives or 40 seconds pass.
            ItemThumbResult resultBundle = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // Only a non-null binary counts as success. A result without bytes reports FAILED and
            // leaves responseStatus UNKNOWN.
            if (resultBundle.mBinary != null) {
                fetchImageResult.responseStatus = ResponseStatus.SUCCEEDED;
                fetchImageResult.fetchStatus = FetchStatus.SUCCEEDED;
                fetchImageResult.binary = resultBundle.mBinary;

            } else {
                fetchImageResult.fetchStatus = FetchStatus.FAILED;
            }

        } catch (InterruptedException ignoreEx) {
            PmoLog.e(TAG, "InterruptedException: " + ignoreEx);
            // An interrupt while waiting is reported as CANCELED rather than FAILED.
            fetchImageResult.fetchStatus = FetchStatus.CANCELED;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e);
            // Cancels the request that did not answer in time, then reports FAILED.
            future.cancel();
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (ExecutionException e) {
            PmoLog.e(TAG, "ExecutionException: " + e);
            Throwable cause = e.getCause();
            // Only a WebRequestException cause carries a server response status. Any other cause
            // leaves that status UNKNOWN.
            if (cause != null && cause instanceof WebRequestException) {
                WebRequestException webEx = (WebRequestException) cause;
                fetchImageResult.responseStatus = webEx.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException:" + fetchImageResult.responseStatus);
            }
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (Exception e) {
            // Any other exception is only logged. The result then comes back with fetchStatus
            // UNKNOWN and binary null, because binary is set last and nothing after it can throw.
            PmoLog.e(TAG, "Exception: " + e);

        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, "OutOfMemoryError: " + e);
        }

        return fetchImageResult;
    }

    /**
     * Same flow as fetchThumbnailImage, but it posts an album thumbnail request for albumId and
     * maps statuses the same way.
     */
    public static FetchFileResult fetchAlbumImage(WebRequestManager requestManager, String
            albumId, String requestSizeName) {

        FetchFileResult fetchImageResult = new FetchFileResult();

        WebRequestFuture<AlbumThumbResult> future = requestManager.postAlbumThumbRequest(albumId,
                requestSizeName, null, null);
        try {
            AlbumThumbResult resultBundle = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (resultBundle.mBinary != null) {
                fetchImageResult.responseStatus = ResponseStatus.SUCCEEDED;
                fetchImageResult.fetchStatus = FetchStatus.SUCCEEDED;
                fetchImageResult.binary = resultBundle.mBinary;

            } else {
                fetchImageResult.fetchStatus = FetchStatus.FAILED;
            }

        } catch (InterruptedException ignoreEx) {
            PmoLog.e(TAG, "InterruptedException: " + ignoreEx);
            fetchImageResult.fetchStatus = FetchStatus.CANCELED;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e);
            // A timed-out album request is cancelled, as in the thumbnail case.
            future.cancel();
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (ExecutionException e) {
            PmoLog.e(TAG, "ExecutionException: " + e);
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof WebRequestException) {
                WebRequestException webEx = (WebRequestException) cause;
                fetchImageResult.responseStatus = webEx.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException:" + fetchImageResult.responseStatus);
            }
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);

        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, "OutOfMemoryError: " + e);
        }

        return fetchImageResult;
    }

    /**
     * Same flow for a user avatar, keyed by userId.
     */
    public static FetchFileResult fetchAvatarImage(WebRequestManager requestManager,
            String userId, String requestSizeName) {

        FetchFileResult fetchImageResult = new FetchFileResult();

        WebRequestFuture<UserAvatarResult> future = requestManager.postUserAvatarRequest(userId,
                requestSizeName, null, null);
        try {
            UserAvatarResult resultBundle = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (resultBundle.mBinary != null) {
                fetchImageResult.responseStatus = ResponseStatus.SUCCEEDED;
                fetchImageResult.fetchStatus = FetchStatus.SUCCEEDED;
                fetchImageResult.binary = resultBundle.mBinary;
            } else {
                fetchImageResult.fetchStatus = FetchStatus.FAILED;
            }

        } catch (InterruptedException ignoreEx) {
            PmoLog.e(TAG, "InterruptedException: " + ignoreEx);
            fetchImageResult.fetchStatus = FetchStatus.CANCELED;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e);
            future.cancel();
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (ExecutionException e) {
            PmoLog.e(TAG, "ExecutionException: " + e);
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof WebRequestException) {
                WebRequestException webEx = (WebRequestException) cause;
                fetchImageResult.responseStatus = webEx.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException: " + fetchImageResult.responseStatus);
            }
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);

        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, "OutOfMemoryError: " + e);
        }

        return fetchImageResult;
    }

    /**
     * Same flow, but it posts the Ss avatar request. Its result is mapped exactly like
     * fetchAvatarImage.
     */
    public static FetchFileResult fetchSsAvatarImage(WebRequestManager requestManager,
            String userId, String requestSizeName) {

        FetchFileResult fetchImageResult = new FetchFileResult();

        WebRequestFuture<SsUserAvatarResult> future = requestManager.postSsUserAvatarRequest(userId,
                requestSizeName, null, null);
        try {
            SsUserAvatarResult resultBundle = future.getResult(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (resultBundle.mBinary != null) {
                fetchImageResult.responseStatus = ResponseStatus.SUCCEEDED;
                fetchImageResult.fetchStatus = FetchStatus.SUCCEEDED;
                fetchImageResult.binary = resultBundle.mBinary;
            } else {
                // A response without bytes again gives FAILED with responseStatus UNKNOWN.
                fetchImageResult.fetchStatus = FetchStatus.FAILED;
            }

        } catch (InterruptedException ignoreEx) {
            PmoLog.e(TAG, "InterruptedException: " + ignoreEx);
            fetchImageResult.fetchStatus = FetchStatus.CANCELED;

        } catch (TimeoutException e) {
            PmoLog.e(TAG, "TimeoutException: " + e);
            future.cancel();
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (ExecutionException e) {
            PmoLog.e(TAG, "ExecutionException: " + e);
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof WebRequestException) {
                WebRequestException webEx = (WebRequestException) cause;
                fetchImageResult.responseStatus = webEx.getResponseStatus();
                PmoLog.e(TAG, "WebRequestException: " + fetchImageResult.responseStatus);
            }
            fetchImageResult.fetchStatus = FetchStatus.FAILED;

        } catch (Exception e) {
            PmoLog.e(TAG, "Exception: " + e);

        } catch (OutOfMemoryError e) {
            // As in the other methods, an OutOfMemoryError leaves fetchStatus UNKNOWN.
            PmoLog.e(TAG, "OutOfMemoryError: " + e);
        }

        return fetchImageResult;
    }
}

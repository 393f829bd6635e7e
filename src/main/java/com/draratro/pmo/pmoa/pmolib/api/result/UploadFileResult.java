/*
 * Describes one file upload: an uploaded item id, a conflict skip flag and an auto upload wait
 * time, plus two nested enums for upload errors and status.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class UploadFileResult extends WebRequestResult {

    /**
     * NONE stands for no error; the other eleven values name kinds of failure, including
     * CANCELLED.
     */
    public enum UploadError {
        NONE,
        UNKNOWN,
        CANCELLED,
        FILE_NOT_FOUND,
        FORMAT_NOT_SUPPORTED,
        CONNECTION_ERROR,
        CLIENT_ERROR,
        STORAGE_FULL,
        SERVER_ERROR,
        TOKEN_EXPIRED,
        BAD_GATEWAY,
        SERVICE_UNAVAILABLE
    }

    /**
     * Status steps from BEGIN through PROGRESS to COMPLETED or FAILED, with UNKNOWN as a separate
     * value.
     */
    public enum UploadStatus {
        UNKNOWN,
        BEGIN,
        PROGRESS,
        COMPLETED,
        FAILED
    }

    /**
     * All three fields start null, so check before unboxing the Boolean or Long.
     */
    public String mUploadedItemId = null;
    public Boolean mSkipByConfricted = null;
    public Long mAutoUploadWaitTime = null;
}

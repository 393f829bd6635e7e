/*
 * Holds one config fetch outcome: a status that stays UNKNOWN until set, and the
 * minAvailableVersionCode string, null when absent or unread.
 */
package com.draratro.pmo.pmoa.pmolib.file.sscollection;

public class EventDetectionConfigResult {

    /**
     * レスポンスステータス.
     *
     */
    public enum ResponseStatus {
        /** Unknown. */
        UNKNOWN,
        /** Succeeded. */
        SUCCEEDED,
        /** Connection_error. */
        CONNECTION_ERROR,
        /** File_parse_error. */
        FILE_PARSE_ERROR,
        /** Others_error. */
        OTHERS_ERROR,
    }

    /** レスポンスステータス. */
    public ResponseStatus mResponseStatus = ResponseStatus.UNKNOWN;
    /** 対応する最小versioncode. */
    public String mMinAvailableVersioncode = null;

}

/*
 * Stand-in for the exception of the maker's quick-hash library (com.draratro.sqhash, a native
 * library that no registry serves). Written from the calls in util/SQHashUtil and
 * upload/core/UploadServiceUtil.
 */
package com.draratro.sqhash;

public class SonyQuickHashException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The stream could not be read, or its length differs from the one given. */
    public static final int ERROR_READ = -1;
    /** The hash string is not in the generator's form. */
    public static final int ERROR_INVALID_HASH = -2;

    private final int mErrorNo;

    public SonyQuickHashException(int errorNo, String message) {
        super(message);
        mErrorNo = errorNo;
    }

    /**
     * A negative number, so that it differs from every comparison result (0 or a bit mask).
     */
    public int getErrorNo() {
        return mErrorNo;
    }
}

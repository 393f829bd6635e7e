/*
 * Checked exception whose message is paired with a public fatal flag fixed at construction.
 */
package com.draratro.pmo.pmoa.application.exception;

public class UploadIntentServiceException extends Exception {

	private static final long serialVersionUID = 1L;

    /**
     * Catchers read this directly; it stays false unless the two-argument constructor is given
     * true.
     */
    public final boolean mIsFatalError;

	public UploadIntentServiceException(final String message) {
		super(message);
        mIsFatalError = false;
	}

    public UploadIntentServiceException(final String message, final boolean isFatalError) {
        super(message);
        mIsFatalError = isFatalError;
    }
}

/*
 * Checked exception that carries an UploadFileResult error value. It sets no message or cause, so
 * callers read the reason through getUploadError.
 */
package com.draratro.pmo.pmoa.pmolib.api.exception;

import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;

public class UploadFileException extends Exception {

	private static final long serialVersionUID = 1L;

	private UploadFileResult.UploadError mError;

	public UploadFileException(UploadFileResult.UploadError error) {
		mError = error;
	}

	public UploadFileResult.UploadError getUploadError() {
		return mError;
	}

}

/*
 * Checked exception with four constructors taking a message, a cause, both or neither, so a
 * lower-level error can be wrapped and passed up.
 */
package com.draratro.pmo.pmoa.application.exception;

public class CancelException extends Exception {

	private static final long serialVersionUID = 1L;

	public CancelException() {
		super();
	}

	public CancelException(final String message) {
		super(message);
	}

	public CancelException(final Throwable cause) {
		super(cause);
	}

	public CancelException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception holding an optional message; it must be caught or declared by callers.
 */
package com.draratro.pmo.pmoa.application.exception;

public class NotAgreedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAgreedException() {
		super();
	}

	public NotAgreedException(final String message) {
		super(message);
	}
}

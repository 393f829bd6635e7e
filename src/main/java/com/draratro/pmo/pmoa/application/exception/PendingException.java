/*
 * Checked exception with an optional message; it must be caught or declared.
 */
package com.draratro.pmo.pmoa.application.exception;

public class PendingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PendingException() {
		super();
	}

	public PendingException(final String message) {
		super(message);
	}
}

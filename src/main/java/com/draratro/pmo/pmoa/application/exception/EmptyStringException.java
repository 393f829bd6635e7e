/*
 * Checked exception carrying an optional message; it must be caught or declared by callers.
 */
package com.draratro.pmo.pmoa.application.exception;

public class EmptyStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyStringException() {
		super();
	}

	public EmptyStringException(final String message) {
		super(message);
	}
}

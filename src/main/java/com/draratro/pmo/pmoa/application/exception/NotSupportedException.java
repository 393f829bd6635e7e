/*
 * Checked exception that holds an optional message; callers must handle or declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class NotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSupportedException() {
		super();
	}

	public NotSupportedException(final String message) {
		super(message);
	}
}

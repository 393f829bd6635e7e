/*
 * Checked exception with an optional message; callers must handle it or declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class LimitReachedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LimitReachedException() {
		super();
	}

	public LimitReachedException(final String message) {
		super(message);
	}
}

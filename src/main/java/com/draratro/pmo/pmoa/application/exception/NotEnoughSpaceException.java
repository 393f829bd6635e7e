/*
 * Checked exception with only an optional message; any method throwing it must declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class NotEnoughSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnoughSpaceException() {
		super();
	}

	public NotEnoughSpaceException(final String message) {
		super(message);
	}
}

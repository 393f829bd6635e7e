/*
 * Checked exception carrying an optional message; any method throwing it must declare or catch it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class AlreadyAddedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyAddedException() {
		super();
	}

	public AlreadyAddedException(final String message) {
		super(message);
	}
}

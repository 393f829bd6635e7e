/*
 * Checked exception with an optional message and no cause; throwers must declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class DecodeFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodeFailedException() {
		super();
	}

	public DecodeFailedException(final String message) {
		super(message);
	}
}

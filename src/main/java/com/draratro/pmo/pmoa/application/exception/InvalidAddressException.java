/*
 * Checked exception with an optional message; any throwing method must declare or catch it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class InvalidAddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAddressException() {
		super();
	}

	public InvalidAddressException(final String message) {
		super(message);
	}
}

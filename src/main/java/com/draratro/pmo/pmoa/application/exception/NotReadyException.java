/*
 * Checked exception with an optional message only; throwers must declare or catch it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class NotReadyException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotReadyException() {
		super();
	}

	public NotReadyException(final String message) {
		super(message);
	}
}

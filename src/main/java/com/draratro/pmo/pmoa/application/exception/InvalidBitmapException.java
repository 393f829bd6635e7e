/*
 * Checked exception that carries only an optional message; callers must catch or declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class InvalidBitmapException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidBitmapException() {
		super();
	}

	public InvalidBitmapException(final String message) {
		super(message);
	}
}

/*
 * Checked exception carrying an optional message; callers must catch or declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(final String message) {
		super(message);
	}
}

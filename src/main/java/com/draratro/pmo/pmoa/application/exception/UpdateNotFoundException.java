/*
 * Checked exception carrying only an optional message; callers must catch or declare it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class UpdateNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateNotFoundException() {
		super();
	}

	public UpdateNotFoundException(final String message) {
		super(message);
	}
}

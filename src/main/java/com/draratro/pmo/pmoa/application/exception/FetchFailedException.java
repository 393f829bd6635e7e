/*
 * Checked exception holding an optional message only; it must be declared or caught.
 */
package com.draratro.pmo.pmoa.application.exception;

public class FetchFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FetchFailedException() {
		super();
	}

	public FetchFailedException(final String message) {
		super(message);
	}
}

/*
 * Checked exception built from a message, a cause, both or neither; a supplied cause stays
 * reachable through getCause so the original failure's trace is kept.
 */
package com.draratro.pmo.pmoa.application.exception;

public class ResizeFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResizeFailedException() {
		super();
	}

	public ResizeFailedException(final String message) {
		super(message);
	}

	public ResizeFailedException(final Throwable cause) {
		super(cause);
	}

	public ResizeFailedException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception built from a message, a cause, both or neither; passing a cause keeps the
 * wrapped failure reachable through getCause with its stack trace.
 */
package com.draratro.pmo.pmoa.application.exception;

public class CacheNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public CacheNotFoundException() {
		super();
	}

	public CacheNotFoundException(final String message) {
		super(message);
	}

	public CacheNotFoundException(final Throwable cause) {
		super(cause);
	}

	public CacheNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception that holds only an optional message; callers must declare or catch it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class ConnectFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectFailedException() {
		super();
	}

	public ConnectFailedException(final String message) {
		super(message);
	}
}

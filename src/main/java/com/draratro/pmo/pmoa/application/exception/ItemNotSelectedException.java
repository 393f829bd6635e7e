/*
 * Checked exception carrying only an optional message; throwing methods must declare or catch it.
 */
package com.draratro.pmo.pmoa.application.exception;

public class ItemNotSelectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemNotSelectedException() {
		super();
	}

	public ItemNotSelectedException(final String message) {
		super(message);
	}
}

/*
 * Checked exception with an optional message and no cause; it must be declared or caught.
 */
package com.draratro.pmo.pmoa.application.exception;

public class ItemNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super();
	}

	public ItemNotFoundException(final String message) {
		super(message);
	}
}

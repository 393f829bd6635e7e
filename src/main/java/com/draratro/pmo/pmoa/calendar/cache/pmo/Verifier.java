/*
 * Static guards that throw for a null request manager or a set interrupt flag; the interrupt check
 * clears that flag.
 */
package com.draratro.pmo.pmoa.calendar.cache.pmo;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

class Verifier {
	public static void verifyRequestManager(WebRequestManager requestManager)
			throws IllegalArgumentException {
		if (requestManager == null) {
			throw new IllegalArgumentException("requestManager == null");
		}
	}

	public static void verifyInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
}

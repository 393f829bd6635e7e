/*
 * Declares a two-value status enum, SUCCEEDED or OTHER, and adds no fields.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class RegistDeviceTokenResult extends WebRequestResult {
	public enum RegistDeviceTokenResultStatus {
		SUCCEEDED,
		OTHER,
	}
}

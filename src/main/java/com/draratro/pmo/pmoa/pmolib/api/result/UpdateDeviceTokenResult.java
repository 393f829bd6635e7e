/*
 * Adds nothing to RegistDeviceTokenResult, so it shares that class's status enum.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

public class UpdateDeviceTokenResult extends RegistDeviceTokenResult {
}

/*
 * Holds a session id and session key, both null until filled.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class AuthSessionResult extends WebRequestResult {
	public String mSessionId = null;
	public String mSessionKey = null;
}

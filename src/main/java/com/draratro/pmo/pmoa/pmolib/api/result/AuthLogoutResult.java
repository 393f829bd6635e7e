/*
 * Adds no fields to WebRequestResult; the constructor takes no arguments.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class AuthLogoutResult extends WebRequestResult{
    public AuthLogoutResult() {
    }
}

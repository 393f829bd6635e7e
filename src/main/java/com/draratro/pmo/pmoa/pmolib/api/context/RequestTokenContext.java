/*
 * Adds no fields and only passes userData to WebRequestContext for a token request.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class RequestTokenContext extends WebRequestContext {
    public RequestTokenContext(Object userData) {
        super(userData);
    }
}

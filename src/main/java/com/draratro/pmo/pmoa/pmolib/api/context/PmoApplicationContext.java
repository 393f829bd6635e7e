/*
 * Adds no fields of its own and only forwards userData to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class PmoApplicationContext extends WebRequestContext {
    public PmoApplicationContext(Object userData) {
        super(userData);
    }
}

/*
 * Passes only the requestResult to WebRequestContext and adds no fields of its own.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「ユーザセッションを確立する」に関するクラス
public class AuthSessionContext extends WebRequestContext {

    public AuthSessionContext(Object requestResult) {
        super(requestResult);
    }
}

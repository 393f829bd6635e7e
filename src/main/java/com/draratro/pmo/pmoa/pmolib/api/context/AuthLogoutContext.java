/*
 * Passes only the requestResult to WebRequestContext and adds no fields of its own.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「ログアウト」に関するクラス
public class AuthLogoutContext extends WebRequestContext {

    public AuthLogoutContext(Object requestResult) {
        super(requestResult);
    }
}

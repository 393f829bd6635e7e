/*
 * Carries an access token with its secret and type, plus user info, from a web request; each field
 * stays null until set.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class AccessTokenResult extends WebRequestResult {
    public String mAccessToken = null;
    public String mAccessTokenSecret = null;
    public String mTokenType = null;
    public UserInfoResult mUserInfo = null;
}

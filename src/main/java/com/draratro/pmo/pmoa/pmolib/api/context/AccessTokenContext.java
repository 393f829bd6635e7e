/*
 * Holds four OAuth2-related strings beside the requestResult that is passed to WebRequestContext;
 * the one-argument constructor leaves all four null.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

// 「クライアントへAccessTokenを返す」に関するクラス
public class AccessTokenContext extends WebRequestContext {

    /**
     * Defaults to null and is set only by the five-argument constructor.
     */
    private String mForOAuth2Url = null;
    private String mForOAuth2RedirectUri = null;
    private String mForOAuth2OAuthCode = null;
    private String mForOAuth2Gid = null;

    public AccessTokenContext(Object requestResult) {
        super(requestResult);
    }

    /**
     * The arguments map in order to the url, redirect URI, OAuth code and gid fields; null values
     * are stored as given and returned unchanged by the getters.
     */
    public AccessTokenContext(String forBambooApiUrl, String forBambooApiRedirectUri, String forBambooApiOAuthCode, String forBambooApiGid, Object requestResult) {
        super(requestResult);
        mForOAuth2Url = forBambooApiUrl;
        mForOAuth2RedirectUri = forBambooApiRedirectUri;
        mForOAuth2OAuthCode = forBambooApiOAuthCode;
        mForOAuth2Gid = forBambooApiGid;
    }

    public String getForOAuth2Url() {
        return mForOAuth2Url;
    }

    public String getForOAuth2RedirectUri() {
        return mForOAuth2RedirectUri;
    }

    public String getForOAuth2OAuthCode() {
        return mForOAuth2OAuthCode;
    }

    public String getForOAuth2Gid() {
        return mForOAuth2Gid;
    }
}

/*
 * Serializable pair of access token and secret. setToken replaces both values at once, and isEmpty
 * reports whether either half is missing.
 */
package com.draratro.pmo.pmoa.application.account;

import java.io.Serializable;

/**
 * アクセストークン情報を保持するDtoクラス
 */
public class AccessTokenDto implements Serializable {
    private static final long serialVersionUID = -7990622782744023315L;
    private String mAccessToken;
    private String mAccessTokenSecret;

    public AccessTokenDto(String accessToken, String accessTokenSecret) {
        this.setToken(accessToken, accessTokenSecret);
    }

    public void setToken(String accessToken, String accessTokenSecret) {
        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    /**
     * Returns true when either value is null or empty. AccountManager.hasAccessToken relies on
     * this, so a token whose secret is empty counts as absent.
     */
    public boolean isEmpty() {
        return mAccessToken == null || mAccessTokenSecret == null || mAccessToken.isEmpty() || mAccessTokenSecret.isEmpty();
    }
}

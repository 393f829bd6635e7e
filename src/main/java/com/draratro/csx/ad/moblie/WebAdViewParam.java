/*
 * Gathers every init argument in one object so the WebAdView constructor can check and set up the
 * view in a single step; its getters match init's parameters one to one. The defaults are the
 * production environment, width and height 0, and an empty WindowIdParam. Width therefore has to
 * be set before use, or init rejects it.
 */
package com.draratro.csx.ad.moblie;

import com.draratro.csx.ad.moblie.AdProperty.AdSize;
import com.draratro.csx.ad.moblie.AdProperty.Env;
import com.draratro.csx.ad.moblie.WebAdView.WebAdViewListener;

/**
 * WebAdViewイニシャル時のパラメータクラス<br>
 * コンストラクタでInit処理を行う場合に用います<br>
 * 
 */
public class WebAdViewParam {
	private String entityId;
	private String apiKey;
	private String oauthToken;
	private String clusterId;
	private String lang;
	private WindowIdParam widparam;
	private Env env = Env.PROD;
	private WebAdViewListener listener;
	/**
	 * Zero fails init's width check, so set the width directly or through setAdSize.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * コンストラクタ
	 */
	public WebAdViewParam() {
		// Starts with an empty holder so setWindowId can write the common ID without the caller
		// building one.
		widparam = new WindowIdParam();
	}
	
	/**
	 * EntityIdの設定
	 * @param entityId 設定するEntityId
	 */
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public String getEntityId() {
		return entityId;
	}
	
	/**
	 * WindowIdの設定
	 * @param windowId 設定するWindowId
	 */
	public void setWindowId(String windowId) {
		// Writes only the common ID; density-specific IDs go through setWidparam.
		this.widparam.setCommonWid(windowId);
	}
	
	public String getWindowId() {
		return this.widparam.getCommonWid();
	}
	
	/**
	 * WebAdViewListenerの設定
	 * @param listener 設定するWebAdViewListener
	 */
	public void setListener(WebAdViewListener listener) {
		this.listener = listener;
	}
	public WebAdViewListener getListener() {
		return listener;
	}
	
	/**
	 * 接続環境の設定
	 * @param env 設定する接続環境
	 */
	public void setEnv(Env env) {
		// Passing null makes init keep the view's current protocol and host instead of switching
		// environment.
		this.env = env;
	}
	
	public Env getEnv() {
		return env;
	}
	
	/**
	 * WebViewのWidthの設定
	 * @param width Widthのサイズ(幅)
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * WebViewのHeightの設定
	 * @param height Heightのサイズ(高さ)
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * 認証用OAuthTokenの設定
	 * @param oauthToken 設定するOAuthToken
	 */
	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}
	
	public String getOauthToken() {
		return oauthToken;
	}
	
	/**
	 * 認証用APIキーの設定
	 * @param apiKey 認証用APIキー情報
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	/**
	 * 広告ID一括設定用クラスの設定
	 * @param widparam 広告ID一括設定用クラス
	 */
	public void setWidparam(WindowIdParam widparam) {
		// Replaces the whole holder and drops any common ID set earlier with setWindowId; null
		// leaves init without window IDs, which it rejects.
		this.widparam = widparam;
	}
	
	public WindowIdParam getWidparam() {
		return widparam;
	}
	
	/**
	 * AdSize定義を用いてのWidth・Heightの設定
	 * @param adsize 広告サイズ定義
	 */
	public void setAdSize(AdSize adsize) {
		// A null size leaves the current width and height unchanged.
		if (adsize != null) {
			this.width = adsize.getWidth();
			this.height = adsize.getHeight();
		}
	}
	
	/**
	 * ClusterIdの設定
	 * @param clusterId 設定するClusterId
	 */
	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}
	public String getClusterId() {
		return clusterId;
	}
	
	/**
	 * 言語コードの設定(ISO639_1)
	 * @param lang 設定するISO639にある言語コード
	 */
	public void setLang(String lang) {
		// init accepts null or exactly two lowercase letters here.
		this.lang = lang;
	}
	public String getLang() {
		return this.lang;
	}
}

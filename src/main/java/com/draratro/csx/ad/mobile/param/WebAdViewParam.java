/*
 * Collects the settings for one web ad view request and hands them to the view as a single object.
 * Several setters normalize their input instead of storing it raw: case is adjusted for language
 * and country, and a too-long unique ID is turned into null.
 */
package com.draratro.csx.ad.mobile.param;

import com.draratro.csx.ad.mobile.common.AdProperty;
import com.draratro.csx.ad.mobile.common.AdUtil;
import com.draratro.csx.ad.mobile.view.WebAdView;

public class WebAdViewParam {

	private WebAdView.WebAdViewListener listener;

	public WebAdView.WebAdViewListener getListener() {
		return listener;
	}

	public void setListener(WebAdView.WebAdViewListener listener) {
		this.listener = listener;
	}

	private String uniqueId;			/** セキュリティ用トークン */
	private String entityId;			/** 広告枠エンティティID */
	private String lang;				/** 対象者の言語設定（２文字のISO639言語コード小文字 ja, en） */
	private String country;				/** 対象国コード（２文字のISO3166国コード大文字 JP, US） */
  private WindowIdParam windowIdParam;/** WID群 */
	/**
	 * Defaults to PROD when setEnv is never called.
	 */
	private AdProperty.Env env = AdProperty.Env.PROD;/** ストアサーバ(prod/dev/integ/stage) */
	private int width = 0;				/** 広告横幅 */
	private int height = 0;				/** 広告縦幅 */
	private int timeout = 0;				/** 広告タイムアウト時間 */

	/**広告配信時のアドネットワーク配信パラメータ*/
	private AdNetworkParams adNetworkParams;
	public AdNetworkParams getAdNetworkParams() {
		return adNetworkParams;
	}
	public void setAdNetworkParams(AdNetworkParams adNetworkParams) {
		this.adNetworkParams = adNetworkParams;
	}

	public WebAdViewParam() {
		// Created here so getWindowId and setWindowId have an object to work on; setWidparam later
		// swaps it for the caller's instance.
		windowIdParam = new WindowIdParam(); // windowIdParamの初期化
	}

	public String getWindowId() {
		return windowIdParam.getCommonWid();
	}

	public void setWindowId(String commonWid) {
		this.windowIdParam.setCommonWid(commonWid);
	}

	public void setAdSize(AdProperty.AdSize adSize) {
		// ヌルチェック
		if (null != adSize) {
            // Copies the preset's numbers, e.g. WIDEBANNER sets width 320 and height 50; a null
            // size leaves both unchanged.
            setWidth(adSize.getWidth());
            setHeight(adSize.getHeight());
        }
	}

	public void setLang(String lang) {
		// nullでない場合小文字に変換
		if (null != lang) {
			// A null argument is ignored and keeps the earlier value; e.g. JA is stored as ja,
			// which matches AdUtil's pattern of two lowercase letters for language.
			this.lang = lang.toLowerCase();
		}
	}

	public String getLang() {
		return lang;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setUniqueId(String uniqueId) {
		// An ID longer than 64 characters is stored as null rather than rejected or truncated.
		this.uniqueId = AdUtil.checkUniqueId(uniqueId);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setCountry(String country) {
		// nullでない場合大文字に変換
		if (null != country) {
			// As in setLang, null is ignored; jp becomes JP.
			this.country = country.toUpperCase();
		}
	}

	public String getCountry() {
		return country;
	}

	public void setEnv(AdProperty.Env env) {
		this.env = env;
	}

	public AdProperty.Env getEnv() {
		return env;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}
	
    public WindowIdParam getWidparam() {
        return windowIdParam;
    }
    
    public void setWidparam(WindowIdParam windowIdParam) {
        this.windowIdParam = windowIdParam;
    }
}

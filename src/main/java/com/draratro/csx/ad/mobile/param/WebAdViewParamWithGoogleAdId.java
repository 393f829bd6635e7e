/*
 * Adds one flag for Google Advertising Id targeting to the ad view parameters. It is off by
 * default and is read and written through a plain getter and setter.
 */
package com.draratro.csx.ad.mobile.param;

/**
 * WebAdViewWithGoogleAdId用のパラメータ<br>
 *
 * WebAdViewParamに、Google Advertising IdによるTargeting広告の設定を加えたものです。
 */
public class WebAdViewParamWithGoogleAdId extends WebAdViewParam {

	private boolean googleAdIdTargeting = false;	/** Google Advertising IdによるTargeting広告 */

	public boolean isGoogleAdIdTargeting() {
		return googleAdIdTargeting;
	}

	public void setGoogleAdIdTargeting(boolean googleAdIdTargeting) {
		this.googleAdIdTargeting = googleAdIdTargeting;
	}
}

/*
 * Asks the view's listener about a tapped ad URL, and opens the URL externally only when the
 * listener returns true.
 */
package com.draratro.csx.ad.mobile.view;

import android.webkit.WebView;

/**
 * 広告がタップされたときの通知処理。<br>
 */
final class AdTapTask implements Runnable {

	private WebAdViewClient client;
	private final String clickUrl;
	private final WebView webView;

	AdTapTask(final WebAdViewClient client, final String clickUrl, final WebView webView) {
		this.client = client;
		this.clickUrl = clickUrl;
		this.webView = webView;
	}

	@Override
	public final void run() {
		// A false return means nothing is opened here.
		if (client.webAdView.listener.onAdTapped(clickUrl)) {
			client.openExternal(webView, clickUrl);
		}
	}
}

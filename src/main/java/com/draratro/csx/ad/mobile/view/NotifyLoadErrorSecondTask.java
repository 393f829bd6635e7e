/*
 * Tells the view's listener that loading failed, using the view's current progress type and no
 * error message.
 */
package com.draratro.csx.ad.mobile.view;

/**
 * このクラスは、WebAdViewClientからの、広告取得失敗の通知を行うTaskです。<br>
 */
final class NotifyLoadErrorSecondTask implements Runnable {

	private WebAdViewClient client;

	NotifyLoadErrorSecondTask(final WebAdViewClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		// 広告取得失敗を通知
		client.webAdView.listener.onLoadAdError(client.webAdView.progressType, null);
	}
}

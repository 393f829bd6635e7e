/*
 * Runs when fetching the advertising id fails, so the pending load or reload goes on without an
 * id.
 */
package com.draratro.csx.ad.mobile.view;

/**
 * Google Advertising Id取得用非同期処理が失敗した場合のコールバック
 */
final class AdIdProgressTask implements Runnable {

	private WebAdViewWithGoogleAdId.GetAdIdTask task;

	AdIdProgressTask(final WebAdViewWithGoogleAdId.GetAdIdTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// A null id leaves the stored uniqueId unchanged, and the progress type picks load or
		// reload.
		task.outer.onAdIdFetched(null, task.progressType);
	}
}
